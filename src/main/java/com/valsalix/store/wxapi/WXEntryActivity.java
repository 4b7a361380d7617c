/*
 * Activity offering three share routes: a WeChat chat, the WeChat timeline, and an SMS to a
 * contact picked from the address book. WeChat results come back through handleIntent to onResp,
 * which calls notifiServer on success. The SMS route runs in this order: contact picker, then
 * onActivityResult builds numberList, then a number dialog, then onClick sends the message, then
 * the MSG_SEND broadcast reaches MyBroadcastReceiver and notifiServer is called. notifiServer
 * always ends by finishing this activity through MyApplication.killActivity. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.valsalix.store.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.util.MyApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler,
		View.OnClickListener, DialogInterface.OnClickListener {

	/**
	 * A separate copy from Constants.APP_ID; this one is used both to create and to register the
	 * API here.
	 */
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Broadcast action attached to the final SMS part only; MyBroadcastReceiver listens for it.
	 */
	public static final String MSG_SEND = "com.valsalix.store.msg_send";
	private IWXAPI api;
	LinearLayout ll_all;
	ImageButton ib_friend, ib_msg, ib_wx;
	Button btn_cancel;
	String username;
	/**
	 * Filled by onActivityResult; the dialog's selected index in onClick picks the number to send
	 * to.
	 */
	String[] numberList;
	BroadcastReceiver br;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_wxentry);
		ll_all = (LinearLayout) findViewById(R.id.ll_all);
		ib_friend = (ImageButton) findViewById(R.id.ib_friend);
		ib_msg = (ImageButton) findViewById(R.id.ib_msg);
		ib_wx = (ImageButton) findViewById(R.id.ib_wx);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		ib_friend.setOnClickListener(this);
		ib_msg.setOnClickListener(this);
		ib_wx.setOnClickListener(this);
		IntentFilter inf = new IntentFilter(MSG_SEND);
		br = new MyBroadcastReceiver();
		// Registered before any SMS can be sent, so the send result for the last part is never
		// missed.
		registerReceiver(br, inf);
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		if (!api.registerApp(APP_ID)) {
			Log.d("aaa", "registerAppToWx error");
		}
		// Handles the intent that launched this activity, so a WeChat response delivered at launch
		// still reaches onResp.
		api.handleIntent(getIntent(), this);

	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		// Only ERR_OK reports to the server. A cancel finishes the screen, while a denial just
		// shows a toast and leaves it open.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Log.d("aaa", "发送被拒绝");
			Toast.makeText(this, "发送被拒绝", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_OK:
			Log.d("aaa", "分享成功");
			notifiServer();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Log.d("aaa", "用户取消");
			MyApplication.killActivity(this);
			break;

		default:
			Log.d("aaa", "发送返回");
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent before it is dispatched to onResp.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_wx:
			// Stops with a toast when WeChat is absent or too old for this API.
			if (!api.isWXAppSupportAPI()) {
				Toast.makeText(this, R.string.nowx_or_wxald,
						Toast.LENGTH_SHORT).show();
				break;
			}
			WXTextObject textObj = new WXTextObject();
			textObj.text = this.getString(R.string.share_text);

			// 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = this.getString(R.string.share_text);

			// 构造一个 Req
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// Appending the current milliseconds makes each request's transaction distinct.
			req.transaction = getString(R.string.share_text)
					+ System.currentTimeMillis();
			// transaction 用于唯一标识一个请求
			req.message = msg;
			// The only difference from the ib_friend branch is the scene: a chat session here, the
			// timeline there.
			req.scene = SendMessageToWX.Req.WXSceneSession;

			// 调用api接口发送数据到微信
			api.sendReq(req);

			break;
		case R.id.ib_friend:
			if (!api.isWXAppSupportAPI()) {
				Toast.makeText(this, R.string.nowx_or_wxald,
						Toast.LENGTH_SHORT).show();
				break;
			}
			WXTextObject textObj1 = new WXTextObject();
			textObj1.text = this.getString(R.string.share_text);

			// 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
			WXMediaMessage msg1 = new WXMediaMessage();
			msg1.mediaObject = textObj1;
			msg1.description = this.getString(R.string.share_text);

			// 构造一个 Req
			SendMessageToWX.Req req1 = new SendMessageToWX.Req();
			req1.transaction = getString(R.string.share_text)
					+ System.currentTimeMillis();
			// transaction 用于唯一标识一个请求
			req1.message = msg1;
			req1.scene = SendMessageToWX.Req.WXSceneTimeline;

			// 调用api接口发送数据到微信
			api.sendReq(req1);
			break;
		case R.id.ib_msg:
			// The request code 999 is matched in onActivityResult.
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI), 999);
			break;
		case R.id.btn_cancel:
			MyApplication.killActivity(this);
			break;

		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or any other request code is ignored.
		if (requestCode == 999 && resultCode == RESULT_OK) {
			ContentResolver contentResolver = getContentResolver();
			Uri contactData = data.getData();
			Cursor cursor = managedQuery(contactData, null, null, null, null);
			cursor.moveToFirst();
			username = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			String contactId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			// Fetches every phone row belonging to the picked contact's id.
			Cursor phone = contentResolver.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[] { contactId }, null);
			numberList = new String[phone.getCount()];
			int i = 0;
			while (phone.moveToNext()) {
				String usernumber = phone
						.getString(phone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Removes all spaces and every "+86" occurrence, so "+86 123 4567" becomes
				// "1234567".
				usernumber = usernumber.replaceAll(" ", "").replace("+86", "");
				Log.d("aaa", usernumber + " (" + username + ")");
				numberList[i++] = usernumber;
			}
			phone.close();
			// The dialog uses this activity as its listener, so a tap calls
			// onClick(DialogInterface, int) with the index into numberList.
			new AlertDialog.Builder(this).setTitle(username).setItems(numberList, this).create().show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The two PendingIntents share request code 87 but differ in action, so they stay
		// distinct. The one without an action matches no registered receiver.
		PendingIntent sentIntent = PendingIntent.getBroadcast(this, 87, new Intent(
				MSG_SEND), 0);
		PendingIntent emptyIntent = PendingIntent.getBroadcast(this, 87, new Intent(), 0);
		SmsManager sms = SmsManager.getDefault();
		// Long text is split into several parts. For 3 parts, the sent intents are [empty, empty,
		// sentIntent], so only the last part's result is broadcast.
		ArrayList<String> parts = sms.divideMessage(getString(R.string.share_text));
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		// 只在最后一段短信发送后广播 MSG_SEND
		for (int i = 0;i<parts.size(); i++) {
			if (i == (parts.size() - 1)) {
				sentIntents.add(sentIntent);
			} else {
				sentIntents.add(emptyIntent);
			}
		}
		// No delivery intents are passed; only the send result is observed.
		sms.sendMultipartTextMessage(numberList[which], null, parts, sentIntents, null);
		// The progress dialog stays up until the receiver's failure branch or a notifiServer
		// callback dismisses it.
		showProgressDialog();
	}

	/**
	 * Posts the userId (MyApplication.uib must be set) and toasts for "message" values 0 or 1. The
	 * finally block finishes the activity even if parsing fails, and a network failure also toasts
	 * and finishes.
	 */
	public void notifiServer() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userId", MyApplication.uib.getUserid());
		client.post(MyApplication.BASE_URL + "phonePublic/share", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						dismissProgressDialog();
						try {
							int result = response.getInt("message");
							switch (result) {
							case 0:
								Toast.makeText(WXEntryActivity.this,
										"分享成功，积分+5", Toast.LENGTH_SHORT).show();
								break;
							case 1:
								Toast.makeText(WXEntryActivity.this,
										"今日已达分享积分获取上限",
										Toast.LENGTH_SHORT).show();
								break;
							default:
								break;
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Log.d("aaa", "asdfkjasd;fjas=" + e.getMessage());
						}finally{
							MyApplication.killActivity(WXEntryActivity.this);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {

						super.onFailure(error, content);
						dismissProgressDialog();
						Toast.makeText(WXEntryActivity.this, "网络异常",
								Toast.LENGTH_SHORT).show();
						MyApplication.killActivity(WXEntryActivity.this);
					}
				});
	}

	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// only a message that was sent counts as shared
			if (getResultCode() == Activity.RESULT_OK) {
				notifiServer();
			} else {
				dismissProgressDialog();
				Toast.makeText(WXEntryActivity.this, "短信发送失败", Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate, so the receiver does not outlive the
		// activity.
		unregisterReceiver(br);
	}

}
