/*
 * Handles the access-token broadcast for the Kuaipan cloud drive. It exchanges the token through
 * SyncTask, and if that exchange throws it drops the session's authorization. It saves the session
 * token while the session is authorized. On a separate thread it stores the account's user name in
 * the network server list and refreshes the file list. Finally it records a menu statistic and
 * opens the drive root.
 */
package obbetra.fpuemclgs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvolio.java.task.SyncTask;
import com.kuaipan.openapi.exception.KuaipanAuthExpiredException;
import com.kuaipan.openapi.exception.KuaipanException;
import com.kuaipan.openapi.exception.KuaipanIOException;
import com.kuaipan.openapi.exception.KuaipanServerException;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.cloud.kdrive.KDriverUtil;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerMgr;
import obbetra.fpuemclgs.statistics.StatisticsHelper;

public class AcessTokenReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Every other broadcast action is ignored.
		if (intent.getAction().equals("obbetra.filexpert.action.ACESS_TOKEN"))
		{
			new SyncTask(new Runnable() {
                @Override
                public void run() 
                {
                	try 
            		{
            			KDriverUtil.getApiInstance().accessToken(); // 换取Token，失败则取消授权
            		}
            		catch (KuaipanException e)
            		{
            			// Any KuaipanException during the exchange leaves the session
            			// unauthorized, so the token-saving check below is skipped.
            			KDriverUtil.getApiInstance().getSession().unAuth();
            		}
                }
            }).execute();
			// The session state is read right after execute returns, and the token is saved only
			// if the session still reports authorized.
			if (KDriverUtil.getApiInstance().getSession().isAuth())
			{
				String authToken = KDriverUtil.getApiInstance().getSession().token; 
				KDriverUtil.saveAuthToken(authToken);
			}
			
			// 获取用户名并更新服务器列表
			new Thread(new Runnable() {
                public void run() 
                { 
                    try 
                    {
						// Needs the network, so it runs on its own thread and not on the receiver
						// thread. Failures are only printed, which also skips the cache update and
						// the refresh.
						NetworkServerMgr.getInstance(FileLister.getInstance()).update(KDriverUtil.uuid, KDriverUtil.getApiInstance().accountInfo().user_name);

						NetworkServerMgr.getInstance(FileLister.getInstance()).updateCache();
						// The refresh is posted through runOnUiThread because this code runs on
						// the background thread.
						FileLister.getInstance().runOnUiThread(new Runnable(){

							@Override
							public void run() {
								FileLister.getInstance().refresh();
								
							}});
					}
                    catch (KuaipanIOException e) 
                    {
						e.printStackTrace();
					}
                    catch (KuaipanServerException e)
                    {
						e.printStackTrace();
					}
                    catch (KuaipanAuthExpiredException e)
                    {
						e.printStackTrace();
					}
                } 
            }).start();
			
			StatisticsHelper.recordMenuClick(7);

			// 跳转到快盘根目录
			FileLister.getInstance().gotoDirGeneric("/", DIR_ENTER_MODE.FORWARD, Mode.KDRIVE_MODE);
		}

	}

}
