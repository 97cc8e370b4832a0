/*
 * Builds Typefaces from font data and picks the font in a set that best matches a requested style.
 * Stream and resource fonts are copied through FontFileUtil into a temporary cache file, loaded
 * with Typeface.createFromFile, and the file is deleted afterwards; errors turn into null. Style
 * matching turns the bold and italic style bits into a target weight and slant, then scores each
 * candidate through a FontScorer, so the same search works for any font type.
 */
package app.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import res.FontResources.FontFamilyEntry;
import provider.FontProvider.FontInfo;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

class TypefaceCompatBase {
    @SuppressLint("BanConcurrentHashMap")
    private ConcurrentHashMap<Long, FontFamilyEntry> entryCache = new ConcurrentHashMap<>();

    /**
     * Style bit 1 selects weight 700, otherwise 400, and bit 2 asks for italic, matching the
     * values of Typeface.BOLD and Typeface.ITALIC.
     */
    private static <T> T selectFont(T[] fonts, int style, FontScorer<T> scorer) {
        int targetWeight = (style & 1) == 0 ? 400 : 700;
        boolean isItalic = (style & 2) != 0;
        return findClosestFont(fonts, targetWeight, isItalic, scorer);
    }

    private static <T> T findClosestFont(T[] fonts, int targetWeight, boolean isItalic, FontScorer<T> scorer) {
        int score = Integer.MAX_VALUE;
        T bestFont = null;
        for (T font : fonts) {
            // Twice the weight distance, plus one if the italic flag differs; the lowest score wins.
            int distance = Math.abs(scorer.getWeight(font) - targetWeight) * 2 + (scorer.isItalic(font) == isItalic ? 0 : 1);
            // Only a strictly lower score replaces the current best, so ties keep the earlier
            // font. Example: with target 400 upright, candidates 300 italic (score 201) and 500
            // upright (score 200), the 500 font wins. An empty array returns null.
            if (bestFont != null && score <= distance) {
                continue;
            }
            score = distance;
            bestFont = font;
        }
        return bestFont;
    }

    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontInfo[] fonts, int style) {
        throw null;
    }


    /**
     * Throws unconditionally in this class, so callers need an override that provides it.
     */
    public Typeface createFromFontInfoWithFallback(Context context, CancellationSignal cancellationSignal, List<FontInfo[]> families, int style) {
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }

    /**
     * Adapts FontInfo to FontScorer so that selectFont can read its weight and italic flag; an
     * empty array gives null.
     */
    protected FontInfo findBestFontInfo(FontInfo[] fonts, int style) {
        return selectFont(fonts, style, new FontScorer<FontInfo>() {
            @Override
            public int getWeight(FontInfo font) {
                return font.getWeight();
            }

            @Override
            public boolean isItalic(FontInfo font) {
                return font.isItalic();
            }
        });
    }

    public Typeface createFromFontFamilyEntry(Context context, FontFamilyEntry fontFamilyEntry, Resources resources, int i) {
        throw null;
    }

    /**
     * Typeface.createFromFile needs a path, so the stream is first written to a temp file, which
     * is deleted in finally once loading has finished or failed. A RuntimeException from the load
     * returns null. The input stream is left open for the caller.
     */
    protected Typeface createFromInputStream(Context context, InputStream inputStream) {
        File tmpFile = FontFileUtil.createTempFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!FontFileUtil.copyStreamToFile(tmpFile, inputStream)) {
                return null;
            }
            return Typeface.createFromFile(tmpFile.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            tmpFile.delete();
        }
    }

    /**
     * Same temp-file flow as createFromInputStream, fed from the raw resource with the given id,
     * which copyResourceToFile opens and closes.
     */
    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        File tmpFile = FontFileUtil.createTempFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!FontFileUtil.copyResourceToFile(tmpFile, resources, id)) {
                return null;
            }
            return Typeface.createFromFile(tmpFile.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            tmpFile.delete();
        }
    }

    /**
     * Lets findClosestFont read a candidate's weight and italic flag without knowing its type.
     */
    private interface FontScorer<T> {
        int getWeight(T t);

        boolean isItalic(T t);
    }
}
