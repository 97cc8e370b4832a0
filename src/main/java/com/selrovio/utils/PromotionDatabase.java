/*
 * Keeps one shared handle to a promotions SQLite database and answers whether unseen promotions
 * exist, returns localized promotion rows and marks them all shown. Every synchronized method and
 * the reload handler lock the same instance, so queries, updates and idle checks never overlap.
 * Each use sets the ready flag, and a repeating check message on the main looper closes the
 * database after an interval with no use. Listeners are held weakly and are told after markShown.
 */
package com.selrovio.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class PromotionDatabase {
    private static final int MSG_CHECK_RELOAD = 10001;

    /**
     * Created eagerly, so getInstance normally just returns this object.
     */
    private static PromotionDatabase instance = new PromotionDatabase();
    private SQLiteDatabase database = null;
    /**
     * Set by every query or update and cleared by each idle check, so it means "used since the
     * last check".
     */
    private boolean ready = false;

    /**
     * Idle interval between checks; the database closes after one full interval with no use.
     */
    private int reloadDelayMs = 1000;

    /**
     * Списки подписчиков на обновление
     */
    private ArrayList<WeakReference<ChangeListener>> listeners = new ArrayList<WeakReference<ChangeListener>>();
    private ArrayList<WeakReference<ChangeListener>> extraListeners = new ArrayList<WeakReference<ChangeListener>>();

    public static PromotionDatabase getInstance() {
        if (instance == null) {
            synchronized (PromotionDatabase.class) {
                if (instance == null) {
                    instance = new PromotionDatabase();
                }
            }
        }
        return instance;
    }

    private PromotionDatabase() {
    }

    /**
     * Хэндлер для таймаута закрытия всей базы
     */
    private class ReloadHandler extends Handler {
        public ReloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Takes the same monitor as the synchronized methods, so closing cannot happen in the
            // middle of a query.
            synchronized (PromotionDatabase.this) {
                switch (msg.what) {
                    case MSG_CHECK_RELOAD:
                        reloadHandler.removeMessages(MSG_CHECK_RELOAD);  // на всякий случай
                        if (!ready) {
                            closeDatabase();
                        } else {
                            // Clears the flag and checks again one interval later. For example, a
                            // query at 300 ms keeps the database open at the 1000 ms check, and it
                            // closes at 2000 ms only if nothing used it in between.
                            ready = false;
                            reloadHandler.sendEmptyMessageDelayed(MSG_CHECK_RELOAD, reloadDelayMs);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Uses the main looper, so idle checks run on the UI thread and not on the thread that made
     * the call.
     */
    private ReloadHandler reloadHandler = new ReloadHandler(Looper.getMainLooper());

    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Уведомить об изменениях
     */
    private void notifyListeners(ArrayList<WeakReference<ChangeListener>> listeners2) {
        // The iterator is needed so that references whose listener has been collected can be
        // removed while the list is walked.
        Iterator<WeakReference<ChangeListener>> iter = listeners2.iterator();
        while (iter.hasNext()) {
            WeakReference<ChangeListener> ref = iter.next();
            ChangeListener listener = ref.get();
            if (listener != null) {
                listener.onChanged();
            } else {
                iter.remove();
            }
        }
    }

    private void addListener(ArrayList<WeakReference<ChangeListener>> listeners, ChangeListener listener) {
        // the list holds weak references, so compare the referenced listeners
        for (WeakReference<ChangeListener> ref : listeners) {
            if (ref.get() == listener) {
                return;
            }
        }
        // A listener that is already present is skipped, because the check above compares by
        // identity.
        listeners.add(new WeakReference<ChangeListener>(listener));
    }

    private void removeListener(ArrayList<WeakReference<ChangeListener>> listeners, ChangeListener listener) {
        Iterator<WeakReference<ChangeListener>> iter = listeners.iterator();
        while (iter.hasNext()) {
            WeakReference<ChangeListener> ref = iter.next();
            if (ref.get() == listener) {
                iter.remove();
                // Removes only the first match, which is enough because addListener does not store
                // duplicates.
                break;
            }
        }
    }

    public synchronized void registerListener(ChangeListener listener) {
        addListener(listeners, listener);
    }

    public synchronized void unregisterListener(ChangeListener listener) {
        removeListener(listeners, listener);
    }

    private void closeDatabase() {
        reloadHandler.removeMessages(MSG_CHECK_RELOAD);
        database.close();
    }

    private class ProbeTask extends AsyncTask<String, Void, Object> {
        @Override
        protected Object runInBackground(String... params) {
            throw new AbstractMethodError();
        }
    }

    private class CheckTask extends AsyncTask<String, Void, Object> {
        @Override
        protected Object runInBackground(String... params) {
            throw new AbstractMethodError();
        }
    }

    public synchronized boolean hasPromotions() {
        return checkPromotions(true);
    }

    public synchronized boolean checkPromotions(boolean checkShown) {
        boolean hasPromotions = false;
        // If the database is closed, the result is false and ready stays unchanged.
        if (database.isOpen()) {
            Cursor cursor = queryPromotions(checkShown);
            if (cursor != null) {
                // The cursor is used only for its row count and is closed here. Callers of
                // queryPromotions must close the cursors they get.
                hasPromotions = cursor.getCount() > 0;
                cursor.close();
            }
            ready = true;
        }

        return hasPromotions;
    }

    public synchronized Cursor queryPromotions(boolean checkShown) {
        Cursor cursor = null;
        try {
            Locale locale = Locale.getDefault();
            // For the locale pt_BR this gives lng "pt" and loc "pt-br", which are the first two
            // language candidates.
            String lng = locale.getLanguage().toLowerCase(Locale.ENGLISH);
            String loc = locale.toString().replace('_', '-').toLowerCase(Locale.ENGLISH);

            // The subquery ranks the languages of each string as loc 1, lng 2, "en" 3 and any
            // other 4, and keeps the best one. The IN clause then drops rows whose best language
            // is not one of the three, so a string stored only in "de" gives no row. When
            // checkShown is true, only apps with promo_cnt above promo_cnt_shown are returned.
            String query =
                    "SELECT A._id, A.package_name AS package_name, A.app_ver AS app_ver, S1.str_value AS name, S2.str_value AS description, A.logo_url AS logo_url " +
                            "FROM APP_PROMOTION as A " +
                            "JOIN STRINGS AS S1 ON S1.str_id = A.name_strid " +
                            "JOIN STRINGS AS S2 ON S2.str_id = A.description_strid " +
                            "WHERE " + (checkShown ? "A.promo_cnt > A.promo_cnt_shown AND " : "") +
                            "S1.lang_id = S2.lang_id AND " +
                            "S1.lang_id IN ( ?, ?, ? ) AND " +
                            "S1.lang_id = (SELECT S3.lang_id FROM STRINGS AS S3 WHERE S3.str_id = S1.str_id ORDER BY (CASE S3.lang_id WHEN ? THEN 1 WHEN ? THEN 2 WHEN ? THEN 3 ELSE 4 END) LIMIT 1 );";

            cursor = database.rawQuery(query, new String[]{loc, lng, "en", loc, lng, "en"});
        } catch (SQLiteException e) {
            // A failed query returns null, and ready is still set below.
            e.printStackTrace();
        }
        ready = true;
        return cursor;
    }

    /**
     * Set promo_cnt_shown to promo_cnt
     */
    public synchronized void markShown() {
        // After this, queries with checkShown return no rows until promo_cnt rises above
        // promo_cnt_shown again.
        String query = "UPDATE APP_PROMOTION SET promo_cnt_shown=promo_cnt";
        database.execSQL(query);
        ready = true;

        notifyListeners(listeners);
    }
}
