/*
 * Turns arrays of cell strings into CSV text on the given Writer, one row per call. Nothing is
 * written to the Writer until close() flushes and closes it, or until the PrintWriter flushes on
 * its own.
 */
package app.csv;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes comma-separated rows, one per line. A cell holding a comma, a quote or a line break is
 * quoted, with its quotes doubled. Write errors are kept by the underlying PrintWriter.
 */
public class CsvWriter {
    private final PrintWriter writer;

    public CsvWriter(Writer writer) {
        this.writer = new PrintWriter(writer);
    }

    public void writeRow(String[] cells) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0)
                line.append(',');
            // A null cell is written as an empty field, so the row keeps its column count.
            String cell = cells[i] != null ? cells[i] : "";
            // A comma, quote, CR or LF forces quoting. For example, say "hi" is written as "say
            // ""hi""", while plain text is written unchanged.
            if (cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\n') >= 0 || cell.indexOf('\r') >= 0)
                cell = '"' + cell.replace("\"", "\"\"") + '"';
            line.append(cell);
        }
        // Every row ends with CR LF, including the last row.
        writer.print(line.append("\r\n"));
    }

    public void close() {
        writer.close();
    }
}
