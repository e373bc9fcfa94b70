/*
 * Static helpers that build and show modal dialogs for the file manager: install and update
 * prompts, change log, about box, Wi‑Fi prompts, rating request, safebox data migration, login,
 * quick-send and purchase flows. Most methods create an AlertDialog through its Builder, attach
 * button or dismiss listeners that call into the app settings, the updater, the current page
 * fragment or the purchase layer, and show it at once. The class keeps no fields; the state the
 * dialogs read and write lives in the FeApp settings object (one-shot flags such as install
 * allowed, score asked and quick-send first use) and in a static flag on QkHandleSendPageData.
 * Several helpers cast their host to FileLister or Activity, so callers must pass that kind of
 * object. Every login-bound path ends in goLogin, which starts the login activity for a result.
 */
package obbetra.fpuemclgs.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;

import com.valvolio.functionswitchcenter.FeFunctionSwitch;
import com.valvolio.inappbuilling.FeIAPUtil;
import com.valvolio.inappbuilling.FePruchaseData;
import com.valvolio.inappbuilling.PurchaseFactroy;
import com.valvolio.inappbuilling.amazon.AmazonObserver;
import com.valvolio.java.L;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.TextView;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeUpdater;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.clss.ClassDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.music.MusicDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.classification.photos.PhotosDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.classification.pictures.PicturesDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.video.localvideo.LocalVideoDataProvider;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerDataProvider;
import obbetra.fpuemclgs.dataprovider.quicksend.QkHandleSendPageData;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxLoginPageData;
import obbetra.fpuemclgs.login.FeLoginActiviy;
import obbetra.fpuemclgs.login.FeLoginProcess;
import obbetra.fpuemclgs.pagertab.pagedata.PageData;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.pagertab.pagedata.webbrowser.WebBrowserPageData;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.socialshare.SocialShareUtil;
import obbetra.fileexplorer.task.UpdateProgressTask;

public class FeDialog {

	
	 
	 /**
	  * Offers the HD edition with three choices; the positive and negative buttons both clear the
	  * install-allowed setting, while the neutral button sets it to true. The activity must be a
	  * FileLister, because the direct-download path casts it to one.
	  */
	 public static void askInstallHdFe(final FragmentActivity fragmentActivity) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(
	                fragmentActivity).setTitle(R.string.install_title)
	                .setMessage(R.string.install_content)
	                .setPositiveButton(R.string.install_now, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        String downloadPath = "https://www.vendor.example/software/FileExpertHdLatest.apk";
	                        // The resource string named language selects the download source; only
	                        // the exact value "SimpChinese" switches to the mirror address, and
	                        // any other value keeps the default.
	                        if(fragmentActivity.getString(R.string.language).equals("SimpChinese")){
	                            downloadPath = "https://download.mirror.example/FileExpertHdLatest.apk";
	                        }
	                        // When the store package is present, the store page is opened, except
	                        // on the Amazon channel, which downloads the file directly. With no
	                        // store package, the direct download is the only route.
	                        if (FePackage.isPackageInstalled("com.android.vending", fragmentActivity.getPackageManager())){
	                            if(FeUpdater.isDisChannelAmazon()){
	                                new UpdateProgressTask((FileLister)fragmentActivity, downloadPath).execute();
	                            }else{
	                                String market_addr = "market://details?id=obbetra.fehd";
	                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market_addr));
	                                fragmentActivity.startActivity(intent);
	                            }
	                        }else{
	                             new UpdateProgressTask((FileLister)fragmentActivity, downloadPath).execute();
	                        }
	                        // Cleared after any positive choice, so the prompt is not raised again
	                        // once the user has accepted it.
	                        FeApp.getSettings().setInstallHdFeAllowed(false);
	                    }

	                }).setNegativeButton(R.string.install_not_info, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        FeApp.getSettings().setInstallHdFeAllowed(false);
	                    }
	                }).setNeutralButton(R.string.install_next_info, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        // The neutral "next time" answer leaves the flag set, so a later check
	                        // may show this dialog again.
	                        FeApp.getSettings().setInstallHdFeAllowed(true);
	                    }
	                });
	        AlertDialog dialog = builder.create();
	        dialog.show();

	    }
	 
    /**
     * With forceshow false, this only compares the stored and current version codes. The dialog
     * appears once per version change, and never on the first run, when no previous version is
     * stored. With forceshow true, it always builds the dialog.
     */
    public static void showChangeLog(final Activity activity,boolean forceshow, final Runnable actionAfterDismiss){
        final String curVersion = FeUtil.getVersionCodeStr(activity);
        String preVersion = FeApp.getSettings().getPreviousFEVersion();
        if(!forceshow){
            // A null previous version means nothing was recorded yet; the current version is saved
            // without showing the log.
            if(preVersion != null){
                // The new version is stored before recursing with forceshow true, so the log
                // appears only once per upgrade. Equal strings give 0 here and nothing happens.
                if(preVersion.compareTo(curVersion) != 0){
                    FeApp.getSettings().setFEVersion(curVersion);
                    showChangeLog(activity,true, actionAfterDismiss);
                }
            }else{
                FeApp.getSettings().setFEVersion(curVersion);
            }
        }else{

            final String log = activity.getString(R.string.log);
            final String logClick = activity.getString(R.string.log_click);
            final TextView view = new TextView(activity);

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity).setTitle(R.string.change_log)
                    .setView(view)
                    .setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The follow-up action runs only from the Okay button. The non-forced
                            // paths that show no dialog never call it.
                            if(actionAfterDismiss != null){
                                actionAfterDismiss.run();
                            }
                        }
                    });

            final AlertDialog dialog = builder.create();

            // The clickable span covers exactly the logClick text. For example, if log has 10
            // characters and logClick has 5, s has 10 + 2 + 5 + 1 = 18 characters, and the span
            // runs from 12 to 17. That skips the two separating newlines and the trailing one.
            SpannableString s = new SpannableString(log + "\n\n" + logClick + "\n");
            // the "click" line opens the update page for the current version
            s.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // The dialog is dismissed before the update page opens, so it does not stay
                    // over the activity when the user returns.
                    if (dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(ServerAddress.getUpdataUrl(activity, curVersion)));
                    activity.startActivity(intent);
                }
            }, log.length() + 2, s.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(s);
            // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan,
            // and the click line would do nothing.
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setTextSize(18);
            view.setPadding(15, 15, 15, 15);
            dialog.show();
        }
    }
	 
	/**
	 * The title depends on whether the donate plugin is present. The neutral button reuses
	 * showChangeLog with forceshow true, so the log shows whatever the stored version is, and it
	 * has no follow-up action.
	 */
	public static void showAboutInfo(final Activity activity){
		
		AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(activity)
					.setTitle(FeApp.getHasDonatePlugin() ? R.string.about : R.string.about_title)
					.setMessage(R.string.about_info)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}

					})
					.setPositiveButton(R.string.go2web,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
									activity.startActivity(i);
								}
							})
					.setNeutralButton(R.string.change_log, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showChangeLog(activity,true, null);
						}
					});
		AlertDialog dialog = aboutBuilder.create();
		dialog.show();
	}
	
	 /**
	  * Does nothing when FeApp has no updater. The context must be an Activity, because the
	  * positive button casts it for updateFE.
	  */
	 public static void ask4UpdateFE(final Context context) {
	        final FeUpdater updater = FeApp.getUpdater();
	        if(updater != null){
	            AlertDialog.Builder updateBuilder = new AlertDialog.Builder(
	                    context).setTitle(R.string.update);
	            StringBuffer msg = new StringBuffer();
	            // The change notes are prepended only when the updater has them. Otherwise the
	            // message is just the update question.
	            if (updater.whatsNew != null) {
	                msg.append(context.getString(R.string.change_log)).append("\n\n");
	                msg.append(updater.whatsNew).append("\n\n");
	            }
	            msg.append(context.getString(R.string.inquire_update));
	            updateBuilder.setMessage(msg)
	                    .setNegativeButton(R.string.cancel, null)
	                    .setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            if(updater != null){
	                                // recordMsg is called before the download starts. updateFE
	                                // then gets the updater's download URL and its upFromServer
	                                // value, with false as the third argument.
	                                updater.recordMsg();
	                                FeUpdater.updateFE((Activity) context, updater.getDownloadUrl(), false, updater.upFromServer);
	                            }
	                        }
	                    });
	            AlertDialog dialog = updateBuilder.create();
	            dialog.show();
	        }
	    }
	 
	 /**
	  * Confirming reopens the network server, but only when the current fragment's provider is a
	  * NetworkServerDataProvider. Any other provider ignores the answer.
	  */
	 public static void warnWifiConnection(final FragmentActivity fragmentActivity) {
	        AlertDialog.Builder wifiBuilder = new AlertDialog.Builder(
	                fragmentActivity).setTitle(R.string.warning).setMessage(R.string.wifi_disconnect)
	                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	FeDataProvider provider = FileLister.getInstance().getCurrentFragment().getCurrentProvider();
	                        if (provider != null && provider instanceof NetworkServerDataProvider) {
	                            ((NetworkServerDataProvider) provider).openNetworkServer();
	                        }
	                    }
	                }).setNegativeButton(R.string.cancel, null);
	        AlertDialog dialog = wifiBuilder.create();
	        dialog.show();
	    }
	 /**
	  * Opens the system Wi‑Fi settings for a result with request code 1. The caller's
	  * onActivityResult must use that code to notice the return.
	  */
	 public static void ask4WifiConnection(final Activity activity) {
	        AlertDialog.Builder wifiSetBuilder = new AlertDialog.Builder(
	                activity).setTitle(R.string.network_set).setMessage(R.string.wifi_set_note)
	                .setNegativeButton(R.string.cancel, null)
	                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),
	                                1);
	                    }
	                });

	        AlertDialog dialog = wifiSetBuilder.create();
	        dialog.show();
	    }
	 
	 /**
	  * One listener serves both follow buttons and tells them apart by the which argument. Cancel
	  * has no listener and only closes the dialog.
	  */
	 public static void ask4FollowFilexpert(final Context context){
		 DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						SocialShareUtil.followFilexpert(R.string.twitter, context);
					}else if(which == DialogInterface.BUTTON_NEUTRAL){
						SocialShareUtil.followFilexpert(R.string.sweibo, context);
					}
					
				}
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(R.string.follow_title)
					.setMessage(R.string.follow_nty)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.follow_twitter, dialogListener)
					.setNeutralButton(R.string.follow_weibo, dialogListener);
			builder.create().show();
		 
	 }
    
   
    
    /**
     * Waits 15000 ms (15 seconds) on a one-shot Timer, then checks the score-asked flag at that
     * moment, not when scheduling. The rating dialog appears only if the flag is still set. A null
     * settings object schedules nothing.
     */
    public static void showScroeDialog(final FileExpertSettings settings, final Activity context){
    	if(settings != null){
    		final Timer timer = new Timer();
    		timer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				// Cancelling inside run stops the Timer's background thread after its single
    				// task, so no thread is left idle.
    				timer.cancel();
    				// TimerTask runs on the timer thread, while dialogs must be built on the UI
    				// thread, so the work is posted through runOnUiThread.
    				context.runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						if(settings.isScoreAsked()){
    							showRateDialogDetil(context);
    						}
    					}
    				});
    			}
    		}, 15000);
    	}
    }
    
    /**
     * The isFinishing check keeps a delayed caller from showing the dialog on an activity that is
     * closing. Both buttons clear the score-asked flag, so the user is asked only until they
     * answer once.
     */
    public static void showRateDialogDetil(final Activity context) {
        if(!context.isFinishing()){
    	
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context)
                    .setTitle(R.string.score_setting_title)
                    .setMessage(R.string.score_info)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // If the global settings are not loaded, a fresh
                                    // FileExpertSettings on the application instance is created
                                    // just to write the flag.
                                    if (FeApp.getSettings() == null) {
                                        FileExpertSettings feSetting = new FileExpertSettings(
                                                FeApp.getInstance());
                                        feSetting.setIsScoreAsked(false);
                                    } else {
                                        FeApp.getSettings().setIsScoreAsked(false);
                                    }
                                }

                            })
                    .setPositiveButton(R.string.Okay,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    if (FeApp.getSettings() == null) {
                                        FileExpertSettings feSetting = new FileExpertSettings(
                                                FeApp.getInstance());
                                        feSetting.setIsScoreAsked(false);
                                    } else {
                                        FeApp.getSettings().setIsScoreAsked(false);
                                    }
                                    String market_addr = "market://details?id=obbetra.filexpert";
                                    // The store address depends on the distribution channel. The T
                                    // store check comes first, then Amazon, and otherwise the
                                    // default market details link stays.
                                    if (FeUpdater.isDisChannelTstore()) {
                                        market_addr = "http://tsto.re/0000316752";
                                    } else if (FeUpdater.isDisChannelAmazon()) {
                                        market_addr = "http://www.amazon.com/gp/mas/dl/android?p=obbetra.filexpert";
                                    } 
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market_addr));
                                    context.startActivity(intent);
                                }

                            });
            AlertDialog dialog = builder.create();
            dialog.show();
    	}
} 
    
    /**
     * The real work is in the dismiss listener, not the Okay button. The restore and the jump to
     * the safebox login page therefore happen however the dialog closes, by button or by back key.
     * Outside touches are disabled so the user must acknowledge the message.
     */
    public static void showSafeboxUpdater(final FileLister context) {

        if(!context.isFinishing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context)
                    .setTitle(R.string.update_info).setMessage(R.string.safebox_info)
                    .setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // the dismiss listener below restores the data and opens the safebox
                        }
                
                });
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {                            
                    public void onDismiss(DialogInterface dialog) {
                        // The safebox data is restored from the folder .Safe at the root of
                        // external storage before the login page is pushed, so the login page sees
                        // the restored data.
                        FeUtil.RestoreSafeboxData(Environment.getExternalStorageDirectory().getPath() + "/" + ".Safe");
                        context.getCurrentFragment().pushPageData(new SafeBoxLoginPageData());
                    }
                });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            
        }
    }
    
    /**
     * Makes sure the temp folder exists before navigating, then moves the page data into the
     * safebox "other" directory in the given mode. It returns the provider for that directory,
     * which callers use as a paste target.
     */
    static FeDataProvider enterSafeBox(final int mode, final LegacyPageData<?> pageData) {
        FeUtil.createTempFolderIfNotExisted();
        return pageData.gotoDirGeneric(FeUtil.getSafeBoxOtherDirName(),mode);
        
    }
    

  
    /**
     * On dismiss, restores the safebox data and then hands a runnable to
     * SafeBoxDataProvider.inputPassword. That runnable cuts the current item and pastes it into
     * the safebox. str must be non-null, since only its length is read.
     */
    public static void showSafeboxUpdaterformProvider(final FileLister context,final FeDataProvider provider,final  LegacyPageData<?> mPageData, final String str) {
        if(!context.isFinishing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context)
                    .setTitle(R.string.update_info);
            builder.setMessage(R.string.safebox_info);
    
            builder.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                
                public void onDismiss(DialogInterface dialog) {
                    FeUtil.RestoreSafeboxData(Environment.getExternalStorageDirectory().getPath() + "/" + ".Safe");
                    final Runnable runnable = new Runnable() {
                        
                        public void run() {                
                            // A non-empty str sends the item to the safebox "other" directory
                            // through enterSafeBox, whatever the provider type.
                            if (str.length() > 0) {
                                FileOperator.CopyCutProcess(provider,mPageData.getItemPosition(), true, true);
                                FileOperator.PasteProcess(enterSafeBox(Mode.SAFE_BOX_OTHER_MODE,mPageData));
                            } else {
                                // Both branches first mark the item at the page's current position
                                // for a cut, with both flags true, before picking a paste target.
                                FileOperator.CopyCutProcess(provider, mPageData.getItemPosition(), true, true);
                                // With an empty str, the target mode follows the provider type:
                                // photos or pictures go to the image mode, music to the music
                                // mode, and local video to the video mode. Every other provider
                                // goes to the "other" mode, each at the empty path.
                                if (provider instanceof PhotosDataProvider || provider instanceof PicturesDataProvider) {
                                    FileOperator.PasteProcess(mPageData.gotoDirGeneric("",Mode.SAFE_BOX_IMAGE_MODE));                           
                                } else if(provider instanceof MusicDataProvider) {
                                    FileOperator.PasteProcess(mPageData.gotoDirGeneric("",Mode.SAFE_BOX_MUSIC_MODE));
                                } else if (provider instanceof LocalVideoDataProvider) {
                                    FileOperator.PasteProcess(mPageData.gotoDirGeneric("",Mode.SAFE_BOX_VIDEO_MODE));
                                } else {
                                    FileOperator.PasteProcess(mPageData.gotoDirGeneric("",Mode.SAFE_BOX_OTHER_MODE));
                                }             
                            }   
                        } 
                    };
                    SafeBoxDataProvider.inputPassword(runnable);  
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
    
        }
    }

    /**
     * Shows a login prompt whose login and register buttons differ only in the server address
     * passed to goLogin. The same bundle goes to both. Outside touches do not close it.
     */
    public static void showLoginDialog(final Activity act, String title, String message, final Bundle bundle){        
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goLogin(act, ServerAddress.getLoginAddress(act), bundle);
            }
        });
        builder.setNeutralButton(R.string.register, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goLogin(act, ServerAddress.getRegisterAddress(act), bundle);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The URL is always put on the intent. When a bundle is given, it is also written into that
     * bundle, which changes the caller's object, and the bundle's extras are then merged in. The
     * result comes back to act with request code 0x141.
     */
    private static void goLogin(final Activity act, String url, final Bundle bundle){        
        Intent intent = new Intent();
        intent.setClass(act, FeLoginActiviy.class);
        intent.putExtra(FeLoginActiviy.KEY_URL, url);
        if(bundle != null){
            bundle.putString(FeLoginActiviy.KEY_URL, url);
            intent.putExtras(bundle);
        }        
        act.startActivityForResult(intent, 0x141);
    }

    /**
     * The -1 flag and data values mark this login as coming from quick send, unlike the purchase
     * path, which passes flag 2 and the feature number.
     */
    public static void showQkLoginDialog(final FileLister lister){        
        Bundle bundle = new Bundle();
        bundle.putInt(FeLoginActiviy.KEY_FLAG, -1);
        bundle.putInt(FeLoginActiviy.KEY_DATA, -1);
        showLoginDialog(lister,lister.getString(R.string.quick_send), lister.getString(R.string.quick_send_not_login_tip), bundle);
    }
    
    /**
     * The first-use flag is cleared before the dialog is shown, so the introduction appears at
     * most once even if the user leaves it without pressing Okay.
     */
    public static void isShowQkFirstDialog(final PageData mPageData, FileLister lister){
    	
        if(FeApp.getSettings().isQkFirstUse()){
            FeApp.getSettings().setQkFirstUse();
            showQkFirstDialog(mPageData, lister);      	
        }          
    }
    
    public static void showQkFirstDialog(final PageData mPageData, final FileLister lister){        
        AlertDialog.Builder builder = new AlertDialog.Builder(lister);
        builder.setTitle(R.string.quick_send);
        builder.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A signed-out user is sent to the quick-send login prompt. A signed-in user
                // enters quick-send mode at "/", but only when the current provider is a
                // ClassDataProvider; otherwise the button just closes the dialog.
                if(!FeLoginProcess.isUserSignIn(lister)){
                    showQkLoginDialog(lister);
                }else{
                    FeDataProvider provider = mPageData.getFragment().getCurrentProvider();
                    if(provider instanceof ClassDataProvider){
                        mPageData.getFragment().gotoDirGeneric("/", Mode.QUICK_SEND_MODE);
                    }
                 
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        TextView view = new TextView(lister);
        view.setLinksClickable(true);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString s = new SpannableString(lister.getText(R.string.quick_send_first_use));
        // Linkify turns web addresses in the text into URL spans, and the LinkMovementMethod set
        // above makes them respond to taps.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        view.setText(s);
        view.setTextSize(18);
        view.setPadding(15, 15, 15, 15);
        // The custom view is set on the dialog after create and before show, and it takes the
        // place of a plain message.
        dialog.setView(view);
        dialog.show();
    }
    
    /**
     * The static showPhoneDialog flag is consumed the first time, so only the first phone number
     * triggers the explanatory dialog. Later calls set the recipient text at once, for example
     * "123" becomes "123;", and refresh the fragment if one exists.
     */
    public static void isShowQkPhoneDialog(final FileLister lister, final String phoneNumber){
               
        if(QkHandleSendPageData.showPhoneDialog){
            QkHandleSendPageData.showPhoneDialog = false;
            showQkPhoneDialog(lister, phoneNumber);
        }
        else{
            QkHandleSendPageData.setEmailText(phoneNumber+";");
            if(lister.getCurrentFragment() != null){
                lister.getCurrentFragment().refresh();
            }
        }
        
    }
    
    /**
     * Okay writes the number, followed by a semicolon, as the quick-send recipient text and
     * refreshes the current fragment. Cancel leaves the text unchanged.
     */
    public static void showQkPhoneDialog(final FileLister lister, final String phoneNumber){        
        AlertDialog.Builder builder = new AlertDialog.Builder(lister);
        builder.setTitle(R.string.quick_send);
        builder.setMessage(R.string.qk_share_phone_tip);
        builder.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                QkHandleSendPageData.setEmailText(phoneNumber+";");
                if(lister.getCurrentFragment() != null){
                    lister.getCurrentFragment().refresh();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * When signed out, the caller's message appears with an extra login button that sends flag 2
     * and the feature number to the login activity. When signed in, message is not used and a
     * fixed shop tip is shown.
     */
    public static void showPurchaseDialog(final PageData mPageData, final FileLister lister, final int title,
            final int message, final int feature){
        AlertDialog.Builder builder = new AlertDialog.Builder(lister);
        builder.setTitle(title);
        if(!FeLoginProcess.isUserSignIn(lister)){
            builder.setMessage(message);
            builder.setNeutralButton(R.string.login, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putInt(FeLoginActiviy.KEY_FLAG, 2);
                    bundle.putInt(FeLoginActiviy.KEY_DATA, feature);
                    goLogin(lister, ServerAddress.getLoginAddress(lister), bundle);               
                }
            }); 
        }else{
            builder.setMessage(R.string.fe_shop_feature_tip);
        }
        
        builder.setPositiveButton(R.string.donate_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Features 0 to 4 map to the lowercase name of a function-switch constant for the
                // detail page. For example, 2 gives the lowercased RECYLEBIN name. A value of 5 or
                // more leaves funName empty. A negative feature opens the general purchase page
                // instead.
                if (feature >= 0) {
                    String funName = "";
                    switch (feature) {
                        case 0:
                            funName = FeFunctionSwitch.FE_FUNCTION_NAME.SAFEBOX.toString().toLowerCase();
                            break;
                        case 1:
                            funName = FeFunctionSwitch.FE_FUNCTION_NAME.ROOT.toString().toLowerCase();
                            break;
                        case 2:
                            funName = FeFunctionSwitch.FE_FUNCTION_NAME.RECYLEBIN.toString().toLowerCase();
                            break;
                        case 3:
                            funName = FeFunctionSwitch.FE_FUNCTION_NAME.MEMORYMANAGER.toString().toLowerCase();
                            break;
                        case 4:
                            funName = FeFunctionSwitch.FE_FUNCTION_NAME.REMOVEAD.toString().toLowerCase();
                            break;
                        default:
                            break;
                    }
                    mPageData.getFragment().pushPageData(new WebBrowserPageData(
                            ServerAddress.getIapDetailAds(lister, funName)));
                } else {
                    mPageData.getFragment().pushPageData(new WebBrowserPageData(ServerAddress.getIapAddress(lister)));
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Offers two routes. The positive button buys the pro key on the web, and the neutral button
     * starts an in-app purchase of skuId through purchaseProgross.
     */
    public static void showDirectPurchaseDialog(final PageData mPageData, final FileLister lister, final int title,
            final int message, final String skuId, final String funName,final String market, final int feature) {
        AlertDialog.Builder builder = new AlertDialog.Builder(lister);
        builder.setTitle(title);
        builder.setMessage(message);
        int btnName = R.string.donate_yes;
        // The neutral button label names the feature for values 0 to 3. Any other value keeps the
        // generic donate label.
        switch (feature) {
            case 0:
                btnName = R.string.fe_purchase_safebox;
                break;
            case 1:
                btnName = R.string.fe_purchase_root;
                break;
            case 2:
                btnName = R.string.fe_purchase_recycle;
                break;
            case 3:
                btnName = R.string.fe_purchase_memory;
                break;
        }

        builder.setPositiveButton(R.string.fe_purchase_prokey, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FeUtil.donateViaWeb(lister);
            }
        });
        
        builder.setNeutralButton(btnName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                purchaseProgross(lister, skuId, funName, market);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    /**
     * Generates a random UUID as the purchase payload. The purchase data and function name are
     * cached under it in FeIAPUtil's maps, keyed by the payload sent with the request.
     */
    public static void purchaseProgross(Activity act,String skuId, String funName ,String market){
        String payloadStr = UUID.randomUUID().toString();
        FePruchaseData data = new FePruchaseData(null);
        data.setProductId(skuId);
        data.setConsumeType("ONE");
        data.setYears("m");
        FeIAPUtil.pruchaseCacheMap.put(payloadStr, data);
        FeIAPUtil.funNameMap.put(payloadStr, funName);
        // Only the exact market string "amazon" also registers the payload with the Amazon
        // observer.
        if ("amazon".equals(market)) {
            AmazonObserver.setPayloadStr(payloadStr);
        }
        // If no purchase instance exists yet, it is initialised and the thread sleeps 500 ms
        // before checking again. If one is still missing, the method returns without requesting
        // anything.
        if(PurchaseFactroy.getPurchase(act)  == null){
            PurchaseFactroy.initPurchases(act);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(PurchaseFactroy.getPurchase(act)  == null){
                return;
            }
        }
        try {
            // The request is one-time ("ONE") and of type "inapp". It carries the same payload key
            // that was cached above.
            PurchaseFactroy.getPurchase(act).requestPurchase(skuId, "inapp", payloadStr, "ONE");
        } catch (Exception e) {
        }
    }

    /**
     * A single-choice prompt shown when a subscription has ended; confirming pushes the general
     * purchase page into the current fragment as a web page.
     */
    public static void showEndSubs(final PageData mPageData, final FileLister lister, final int title, final int message){
        AlertDialog.Builder builder = new AlertDialog.Builder(lister);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.donate_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mPageData.getFragment().pushPageData(new WebBrowserPageData(ServerAddress.getIapAddress(lister)));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    /**
     * Shows an information dialog from resource ids with one Okay button. Any exception from
     * building or showing it is caught and logged under the tag FeDialog. The empty-string prefix
     * turns a null message into the text "null".
     */
    public static void showTipDialog(final Context context, final int titleId, final int msgId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(titleId);
            builder.setMessage(msgId);
            builder.setPositiveButton(R.string.Okay, null);
            builder.create().show();
        } catch (Exception e) {
            L.d("FeDialog", "" + e.getMessage());
        }
    }
    
    /**
     * Same as the resource-id version but takes ready-made strings. Failures are logged the same
     * way, so a caller never sees an exception from here.
     */
    public static void showTipDialog(final Context context, final String title, final String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.Okay, null);
            builder.create().show();
        } catch (Exception e) {
            L.d("FeDialog", "" + e.getMessage());
        }
    }
}
