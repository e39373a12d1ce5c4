package cn.telvebex.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import cn.telvebex.gamebilling.BillingInfo;
import cn.telvebex.gamebilling.BillingView;
import cn.telvebex.gamebilling.ResourcesUtil;
import cn.telvebex.ui.BillingActivity;
import cn.telvebex.ui.GameExitActivity;
import cn.telvebex.ui.GameExitFinalActivity;
import cn.telvebex.ui.GameOpenActivity;

import java.io.File;

/**
 * Entry point for the billing, exit and more-games operations.
 * initializeApp must be called first; it creates the shared instance, which is reached through
 * GameInterface.getInstance().
 */
public class GameInterface {
    public static final String G_CHARGING_URL = "http://omsjf.cmgame.com/charging";
    public static final String G_10086_CN_START = "http://game.10086.cn/a/?utm=pl1";
    public static final String G_10086_CN_MORE = "http://game.10086.cn/a/?utm=pl3";
    public static final String G_10086_CN_EXIT = "http://game.10086.cn/a/?utm=pl2";
    private Activity mActivity;
    private Context mContext;
    private static GameInterface sInstance;
    private GameExitCallback mExitCallback;
    private GameBillingCallback mGameBillingCallback;
    private boolean mIsOMS = false;

    public GameInterface(Activity act) {
        setActivity(act);
        setContext(act);
    }

    public static interface GameExitCallback {
        void onConfirmExit();

        void onCancelExit();
    }

    /**
     * Shows the game exit page and keeps the callback for its result.
     *
     * @param callback Game exit callback
     */
    public static void exit(GameExitCallback callback) {
        // The callback is stored before the exit page starts, so it is already set when that page
        // reads getExitCallback(). If the shared instance has no context, nothing is stored and no
        // page opens.
        if (getInstance().getContext() != null) {
            getInstance().setExitCallback(callback);
            getInstance().getContext().startActivity(new Intent(getInstance().getContext(), GameExitActivity.class));
        }
    }

    /**
     * Get the activation flag of a billing code, stored per device.
     *
     * @param index Based on the index in the resource file, read the flag in the sharePrference
     */
    public static boolean getActivateFlag(int index) {
        if (getInstance().getContext() != null) {
            TelephonyManager tm = (TelephonyManager) getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Key is "activate_flag_" + index + "_" + device ID; index 2 gives "activate_flag_2_"
            // followed by the ID. A null device ID is concatenated as "null". setActivateFlag
            // builds the same key, so both must change together.
            String m_szDevIDShort = "activate_flag_" + index + "_" + tm.getDeviceId();
            SharedPreferences sp = getInstance().getContext().getSharedPreferences("activate",
                    Context.MODE_PRIVATE);
            // Returns false for any index never written on this device.
            return sp.getBoolean(m_szDevIDShort, false);
        } else {
            throw new RuntimeException("Please call initializeApp before getActivateFlag");
        }
    }

    /**
     * Set the activation flag of a billing code, stored per device.
     *
     * @param index index Based on the index in the resource file, write a label in the sharePrference
     * @param flag  Value to store
     */
    public static void setActivateFlag(int index, boolean flag) {
        if (getInstance().getContext() != null) {
            TelephonyManager tm = (TelephonyManager) getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String m_szDevIDShort = "activate_flag_" + index + "_" + tm.getDeviceId();
            SharedPreferences sp = getInstance().getContext().getSharedPreferences("activate",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(m_szDevIDShort, flag);
            // commit() writes synchronously, so the flag is stored before this method returns.
            edit.commit();
        } else {
            throw new RuntimeException("Please call initializeApp before setActivateFlag");
        }
    }

    /**
     * Opens the billing page.
     *
     * @param billingIndex Index of the billing code in the resources.
     * @param billingType  Billing type
     */
    public static void runBillingView(int billingIndex, int billingType) {
        if (getInstance().getContext() != null) {
            // Without a callback, setFlag is passed as true.
            runBillingView(getInstance().getContext(), billingIndex, billingType, true);
        } else {
            throw new RuntimeException("Please call initializeApp before runBillingView");
        }
    }

    public static interface GameBillingCallback {
        void onBillingSuccess();
    }

    public static void runBillingView(int billingIndex, int billingType, GameBillingCallback callback) {
        if (getInstance().getContext() != null) {
            if (callback != null) {
                // Only one billing callback is kept; a later call replaces the earlier one. This
                // variant passes setFlag as false.
                getInstance().setGameBillingCallback(callback);
                runBillingView(getInstance().getContext(), billingIndex, billingType, false);
            } else {
                throw new RuntimeException("GameBillingCallback can not be null");
            }
        } else {
            throw new RuntimeException("Please call initializeApp before runBillingView");
        }
    }

    private static void runBillingView(Context ctx, int billingIndex, int billingType, boolean setActivateFlag) {
        Intent in = new Intent();
        in.putExtra("index", billingIndex);
        in.putExtra("billingType", billingType);
        in.putExtra("setFlag", setActivateFlag);
        // The class name is resolved inside the calling app's own package, so BillingActivity must
        // be declared in that app's manifest.
        in.setClassName(ctx.getPackageName(), BillingActivity.class.getName());
        // The context is the Activity given to initializeApp, so no new-task flag is added.
        ctx.startActivity(in);
    }

    /**
     * Opens the final game exit page.
     */
    public static void runExitingView() {
        if (getInstance().getContext() != null) {
            Intent in = new Intent();
            in.setClassName(getInstance().getContext().getPackageName(),
                    GameExitFinalActivity.class.getName());
            getInstance().getContext().startActivity(in);
        } else {
            throw new RuntimeException("Please call initializeApp before runExitingView");
        }
    }

    /**
     * Get whether the music switch is turned on
     */
    public static boolean isMusicEnabled() {
        // The value is read straight from a static field of GameOpenActivity on each call.
        return GameOpenActivity.musicEnabled;
    }

    /**
     * Opens the page introducing other games
     *
     * @param context Context used to start the browser
     */
    public static void viewMoreGames(Context context) {
        openUrl(context, G_10086_CN_MORE);
    }

    /**
     * Open the specified URL
     *
     * @param context Context used to start the browser
     * @param url     Address to open
     */
    public static void openUrl(Context context, String url) {
        // A null context opens nothing and raises no error.
        if (context != null) {
            try {
                // 启动本地的游览器进行上网
                Intent intent;
                // API level 8 and above on OMS builds uses the OMS browser; every other case names
                // the stock browser explicitly.
                if (getInstance().isOMS() && Build.VERSION.SDK_INT > 7) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setComponent(new ComponentName(
                            "oms.browser", //$NON-NLS-1$
                            "oms.browser.BrowserActivity")); //$NON-NLS-1$
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(new ComponentName(
                            "com.android.browser", //$NON-NLS-1$
                            "com.android.browser.BrowserActivity")); //$NON-NLS-1$
                }
                // If the named browser is not installed, the exception is caught and printed, and
                // no page opens.
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void initialize(Activity act) {
        // Calling this again replaces the shared instance, so earlier exit and billing callbacks
        // are dropped.
        sInstance = new GameInterface(act);
        // The device counts as OMS when either of these two files exists.
        sInstance.setIsOMS(new File("/opl/etc/properties.xml").exists() || new File("/opl/etc/product_properties.xml").exists());
    }

    /**
     * Initialize the data: resources, the shared instance and the billing view.
     *
     * @param act       Applications currently in the Activity
     * @param gameTitle Published game name
     * @param cpName    CP company name
     * @param tele      contact number
     * @param gameId    Published game ID
     * @param infos     Billing information
     */
    public static void initializeApp(Activity act, String gameTitle, String cpName, String tele, String gameId, BillingInfo[] infos) {
        // Resources are set up before the shared instance and the billing view are initialized.
        ResourcesUtil.init(act);
        initialize(act);
        BillingView.initializeApp(act, gameTitle, cpName, tele, gameId, infos);
    }

    public static interface BillingViewCallBack {
        void onBillingFinish();

        void onBillingSuccess();

        void onUserOperCancel();

        /**
         * @param errCode Error code
         */
        void onUserOperError(int errCode);
    }

    /**
     * Get the billing interface:
     * Need to implement the billing callback interface.
     *
     * @param ctx         Application context
     * @param billingType Billing type
     * @param index       Billing subscripts
     * @param callback    Callback function
     */
    public static BillingView getBillingView(Context ctx, int billingType, int index, final BillingViewCallBack callback) {
        // A null callback is rejected at once, before any view is built.
        if (callback != null) {
            BillingView bv = new BillingView(ctx);
            bv.init(billingType, index, new BillingViewCallBack() {

                @Override
                public void onBillingFinish() {
                    // Finish, cancel and error each disable WebView platform notifications before
                    // the caller's callback runs; success forwards directly without that step.
                    WebView.disablePlatformNotifications();
                    callback.onBillingFinish();
                }

                @Override
                public void onBillingSuccess() {
                    callback.onBillingSuccess();
                }

                @Override
                public void onUserOperCancel() {
                    WebView.disablePlatformNotifications();
                    callback.onUserOperCancel();
                }

                @Override
                public void onUserOperError(int errCode) {
                    WebView.disablePlatformNotifications();
                    callback.onUserOperError(errCode);
                }
            });
            return bv;
        } else {
            throw new RuntimeException("BillingViewCallBack can not be null");
        }
    }

    public static interface AnimationCompleteCallback {
        void onAnimationCompleted(boolean flag);
    }

    public void setExitCallback(GameExitCallback sExitCallback) {
        mExitCallback = sExitCallback;
    }

    public GameExitCallback getExitCallback() {
        return mExitCallback;
    }

    /**
     * Returns null until initializeApp has run.
     */
    public static GameInterface getInstance() {
        return sInstance;
    }

    public void setIsOMS(boolean mIsOMS) {
        this.mIsOMS = mIsOMS;
    }

    public boolean isOMS() {
        return mIsOMS;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public Context getContext() {
        return mContext;
    }

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setGameBillingCallback(GameBillingCallback callback) {
        this.mGameBillingCallback = callback;
    }

    public GameBillingCallback getGameBillingCallback() {
        return this.mGameBillingCallback;
    }

    /**
     * Resource type names
     */
    public final static class ResourceType {
        public static final String MENU = "menu";
        public static final String DRAWABLE = "drawable";
        public static final String LAYOUT = "layout";
        public static final String ANIM = "anim";
        public static final String STYLE = "style";
        public static final String STRING = "string";
        public static final String COLOR = "color";
        public static final String PLURALS = "plurals";
        public static final String DIMEN = "dimen";
        public static final String ARRAY = "array";
        public static final String ID = "id";
        public static final String RAW = "raw";
    }
}
