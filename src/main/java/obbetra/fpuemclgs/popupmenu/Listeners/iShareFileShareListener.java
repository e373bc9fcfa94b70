/*
 * Shows a share menu for a file name and download link and posts a message through SocialShareUtil
 * for the service the user picks. The menu order depends on whether the language string resource
 * reads as Simplified or Traditional Chinese. The same id array supplies both the labels and the
 * click lookup, so the position maps back to a service string id. That id selects the message
 * language and is passed to writeComment.
 */
package obbetra.fpuemclgs.popupmenu.Listeners;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

import org.holoeverywhere.app.AlertDialog;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.socialshare.SocialShareUtil;
import obbetra.fpuemclgs.util.ArrayToArrayList;
import obbetra.fpuemclgs.util.MenuIds;

public class iShareFileShareListener {

    private String filename;
    private String link;

    /**
     * Service string ids for non-Chinese languages, with the two Chinese Weibo services and Renren
     * after the international ones.
     */
    public static final int[] MENU_IDS_FOREIGN = new int[] { R.string.twitter,
            R.string.facebook, R.string.gmail, R.string.sweibo,
            R.string.tweibo, R.string.renren, R.string.sms };

    /**
     * The same seven ids in a different order, with the Chinese services first.
     */
    public static final int[] MENU_IDS_CHINA = new int[] { R.string.sweibo,
            R.string.tweibo, R.string.renren, R.string.twitter,
            R.string.facebook, R.string.gmail, R.string.sms };

    public static void showMenu(final Context context, final String fname,
            String link) {

        // The language check picks one of the two orders.
        if (isChineseVersion(context)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    iShareFileShareListener iShareFileShareListener = new iShareFileShareListener(
                            fname, link);

                    iShareFileShareListener.onMenuClick(context,
                            ArrayToArrayList.toList(MENU_IDS_CHINA), which);
                }
            };

            new AlertDialog.Builder(context)
                    .setTitle(R.string.share)
                    .setItems(MenuIds.toList(context, MENU_IDS_CHINA), listener)
                    .show();
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    iShareFileShareListener iShareFileShareListener = new iShareFileShareListener(
                            fname, link);

                    iShareFileShareListener.onMenuClick(context,
                            ArrayToArrayList.toList(MENU_IDS_FOREIGN), which);
                }
            };

            new AlertDialog.Builder(context)
                    .setTitle(R.string.share)
                    .setItems(MenuIds.toList(context, MENU_IDS_FOREIGN),
                            listener).show();
        }
    }

    public iShareFileShareListener(String filename, String link) {
        this.filename = filename;
        this.link = link;
    }

    public void onMenuClick(final Context context,
            ArrayList<Integer> menuItems, final int which) {

        // The language check is repeated here to choose the message text.
        String comment = "";

        if (isChineseVersion(context)) {
            // Chinese message built from the file name and the link.
            comment = "我刚刚通过爱分享给你分享了一个文件：" + filename + "。请来这里下载： " + link;
        } else {
            comment = "I just shared a file to you: " + filename
                    + ".Please come here to download: " + link;
        }

        // Each branch passes the id it matched, so each of the seven ids gets writeComment with
        // that id; an id not in the chain does nothing.
        if (menuItems.get(which).intValue() == R.string.twitter) {
            SocialShareUtil.writeComment(comment, R.string.twitter);
        } else if (menuItems.get(which).intValue() == R.string.facebook) {
            SocialShareUtil.writeComment(comment, R.string.facebook);
        } else if (menuItems.get(which).intValue() == R.string.sweibo) {
            SocialShareUtil.writeComment(comment, R.string.sweibo);
        } else if (menuItems.get(which).intValue() == R.string.tweibo) {
            SocialShareUtil.writeComment(comment, R.string.tweibo);
        } else if (menuItems.get(which).intValue() == R.string.sms) {
            SocialShareUtil.writeComment(comment, R.string.sms);
        } else if (menuItems.get(which).intValue() == R.string.gmail) {
            SocialShareUtil.writeComment(comment, R.string.gmail);
        } else if (menuItems.get(which).intValue() == R.string.renren) {
            SocialShareUtil.writeComment(comment, R.string.renren);
        }

    }

    /**
     * True only when the language resource equals "SimpChinese" or "TradChinese"; all other values
     * give the non-Chinese menu.
     */
    public static boolean isChineseVersion(Context context) {
        return context.getString(R.string.language).equals("SimpChinese")
                || context.getString(R.string.language).equals("TradChinese");
    }
}
