/*
 * Static wrapper around the PremiumHelper singleton, giving the app one place for purchases,
 * interstitial ads, consent, support email, sharing, rating and legal pages. Each method forwards
 * to an API reached through PremiumHelper.getInstance(), except initialize. initialize hands the
 * Application and a configuration to the Companion initializer, then applies day mode through the
 * same instance the other helpers use.
 */
package com.welledor.ig.utils;

import android.app.Activity;
import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.welledor.ig.activities.HomeActivity;
import com.telriro.ads.FullscreenAdRequestCallback;
import com.telriro.premiumhelper.PremiumHelper;
import com.telriro.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;

import timber.log.Timber;

public class PhUtils {

    public static String getConfigString(String key,String defaultValue){
        return PremiumHelper.getInstance().getConfiguration().get(key,defaultValue);
    }
    public static boolean hasActivePurchase(){
        return PremiumHelper.getInstance().hasActivePurchase();
    }
    public static void ignoreNextAppStart(){
        PremiumHelper.getInstance().ignoreNextAppStart();
    }
    public static void initialize(Application application){
        // Test ads are switched off, and the home activity is registered as the main activity
        // class.
        PremiumHelper.Companion.initialize(application, new PremiumHelperConfiguration.Builder(application,false)
                .useTestAds(false)
                .mainActivityClass(HomeActivity.class)
                .build()
        );
        setDayMode();
    }
    public static boolean isConsentAvailable(){
        // Returns whether the consent API requires privacy options; this is what callers see as
        // consent availability.
        return PremiumHelper.getInstance().getConsentApi().isPrivacyOptionsRequired();
    }
    public static void onHappyMoment(AppCompatActivity activity,int tag){
        // Passes a fixed -1 as the middle argument; only the caller's tag varies.
        PremiumHelper.getInstance().onHappyMoment(activity,-1,tag);
    }
    public static void sendEmail(Activity activity){
        PremiumHelper.getInstance().getContactSupportApi().sendEmail(activity);
    }
    public static void setDayMode(){
        PremiumHelper.getInstance().getUtils().setDayMode();
    }
    public static void shareMyApp(Activity activity){
        PremiumHelper.getInstance().getShareApi().shareApp(activity);
    }
    public static void showConsentDialog(AppCompatActivity activity){
        PremiumHelper.getInstance().getSettingsApi().openCMPDialog(activity);
    }
    public static void showInterstitialAd(Activity activity){
        Timber.d("InterstitialAd: showInterstitialAd(): Activity=%s", activity.getClass().getSimpleName());
        // Users with an active purchase get no interstitial from this method; everyone else gets
        // one requested with a fresh callback whose result is not handled here.
        if(!hasActivePurchase()){
            PremiumHelper.getInstance().getAdsApi().getInterstitialsApi().showInterstitialAd(activity,new FullscreenAdRequestCallback());
        }
    }
    public static void showPremiumOffering(Activity activity,String tag){
        PremiumHelper.getInstance().getPremiumRouteApi().showPremiumOffering(activity,tag);
    }
    public static void showPrivacyPolicy(Activity activity){
        PremiumHelper.getInstance().showPrivacyPolicy(activity);
    }
    public static void showRateDialog(FragmentManager fragmentManager){
        PremiumHelper.getInstance().showRateDialog(fragmentManager);
    }
    public static void showTermsAndConditions(AppCompatActivity activity){
        PremiumHelper.getInstance().showTermsAndConditions(activity);
    }

}
