/*
 * Loads the logged-in user's list of points tasks once, when the screen opens. The server response
 * is parsed with Gson into a new list that is stored in IntegralTaskAdapter's static list field.
 * The adapter is then notified so the ListView redraws.
 */
package com.valsalix.store.act;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.adapter.IntegralTaskAdapter;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.bean.TaskBean;
import com.valsalix.store.util.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分任务
 * 
 */
public class IntegralTaskAct extends BaseActivity implements View.OnClickListener {

	LinearLayout ll_back;

	ListView lv_task;
	IntegralTaskAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_integral_task);
		findV();
		control();
	}

	private void findV() {
		ll_back = fll(R.id.ll_back);
		lv_task = flv(R.id.lv_task);

	}

	private void control() {
		adapter = new IntegralTaskAdapter(this);
		ll_back.setOnClickListener(this);
		lv_task.setAdapter(adapter);
		getTaskInfo();
	}
	//请求任务列表，需要带上用户id
	private void getTaskInfo() {
		showProgressDialog();
		AsyncHttpClient ahc = new AsyncHttpClient();

		RequestParams p = new RequestParams();
		// The user id comes from MyApplication.uib, so a user must be logged in before this screen
		// opens.
		p.put("userId", MyApplication.uib.getUserid());
		ahc.post(MyApplication.BASE_URL + "phonePublic/queryTask", p, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				// The dialog is dismissed before parsing so it also closes when parsing fails.
				dismissProgressDialog();
				try {
					String taskList = response.getString("taskList");
					// Assigns the static field, replacing the whole list for every adapter
					// instance rather than appending to it.
					IntegralTaskAdapter.list = new Gson()
							.fromJson(taskList,
									new TypeToken<ArrayList<TaskBean>>() {
									}.getType());
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					// If "taskList" is missing, the list is left unchanged and the user sees no
					// message.
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				dismissProgressDialog();
				Toast.makeText(IntegralTaskAct.this, "网络异常", Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			MyApplication.killActivity(this);
			break;

		}

	}
}
