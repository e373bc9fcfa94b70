/*
 * Runs a promotion campaign. run stores the campaign id in settings and posts a notification whose
 * intent opens the lister with an update extra set. showPopup asks the user to join; on yes, it
 * opens a dialog that shows the campaign description with an input field. A non-empty entry
 * becomes a report JSON built by the updater and is sent on a new thread. The user then sees a
 * thank-you toast, and the campaign notification call is repeated with false and null arguments.
 */
package obbetra.fpuemclgs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.json.JSONObject;

import obbetra.fpuemclgs.util.FeUtil;

/**
 * 市场部活动启动器
 * Function: 
 * 1,抽取特定的标语并显示到通知栏
 * 2,活动监听
 *
 */


public class FeMarketRunnable implements Runnable
{
	private FeMarketInfo marketAct;
	private FileLister mLister;
	public int key;
	/**
	 * Set by createInputDialog and read by getUserInput, so the confirm handler reads the field of
	 * the latest dialog.
	 */
	private EditText et;


	public FeMarketRunnable(FeMarketInfo act,FileLister lister)
	{
		this.marketAct=act;		
		this.mLister=lister;
	}
	
	public static class FeMarketInfo
	{
		public int id;
		public String code;
		public String name;
		public String desc;	
	}

	public void showPopup()
	{
		new AlertDialog.Builder(mLister)
				.setTitle("文件大师推广活动")
				.setMessage("您是否参加"+marketAct.name)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.Okay,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						createInputDialog();

					}
				})
				.show();

	}


	//活动信息输入框
	private void createInputDialog()
	{
		final FileLister lister=this.mLister;
		LayoutInflater inflater = (LayoutInflater) mLister.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.input_act,null);
		TextView tv= (TextView) v.findViewById(R.id.tv_act_desc);
		et=(EditText) v.findViewById(R.id.et_act_input);
		tv.setText(marketAct.desc);

		new AlertDialog.Builder(mLister)
				.setTitle("文件大师推广活动")
				.setView(v)
				.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String input=getUserInput();
						// An empty entry only shows a toast, and nothing is sent.
						if (input.equals("")) {
							FeUtil.showToast(mLister, "请输入活动信息，谢谢");
						}else {
							// No report is sent without an updater, which exists only after
							// FeApp.initApp.
							if (FeApp.getUpdater() == null) return;
							try {
								final JSONObject json = FeApp.getUpdater().generateReportJson(marketAct.id, input);
								// the report goes out off the UI thread
								new Thread(new Runnable() {
									@Override
									public void run() {
										FeUpdater.sendJsonAndGetResultJson(json);
									}
								}).start();
								FeUtil.showToast(lister, "感谢您参加活动，您的信息已经提交到服务器");
								FeApp.getNotifyMgr().showMarketActivityNotify(lister,false,null,null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).show();
	}

	@Override
	public void run()
	{
		FileLister lister=this.mLister;

		// The id is saved before the notification is posted.
		FeApp.getSettings().setActivityId(marketAct.id);
		Intent updateIntent = new Intent(lister, FeUtil.getListerClass());
		updateIntent.putExtra("obbetra.filexpert.updateIntent", true);
		FeApp.getNotifyMgr().showMarketActivityNotify(lister, true,updateIntent, marketAct);

	}
	
	private String getUserInput()
	{
		return et.getText().toString();	
	}


}
