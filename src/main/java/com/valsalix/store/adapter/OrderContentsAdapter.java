/*
 * Drives the order-history list of MyOrderActivity. Each row shows one order from the shared list
 * kept by MyApplication, and its buttons change with the order's numeric status: cancel, confirm
 * receipt, review and show all goods. getView inflates or recycles a row, and setView fills it and
 * points every button at that row's ViewHolder. The holder tracks the row's current position,
 * opens dialogs and posts requests through the async HTTP client. After a successful request,
 * control returns to the activity by setting its currentTab and calling changTab. Local toggles
 * are stored on the order bean and redrawn with notifyDataSetChanged.
 */
package com.valsalix.store.adapter;

import android.app.Dialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.act.MyOrderActivity;
import com.valsalix.store.bean.OrderBean;
import com.valsalix.store.util.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the order list; row data never lives here, it is read by position from
 * MyApplication.getMyOrderList() on every bind and every click.
 */
public class OrderContentsAdapter extends BaseAdapter implements ListAdapter {
	/**
	 * The hosting activity, used to inflate layouts, read display metrics, show and dismiss the
	 * progress dialog, and switch tabs after a server reply.
	 */
	MyOrderActivity context;

	public OrderContentsAdapter() {
		super();
	}

	public OrderContentsAdapter(MyOrderActivity context) {
		super();
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count comes straight from the shared list, so that list must already hold the new
		// orders before notifyDataSetChanged is called.
		return MyApplication.getMyOrderList().size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h;
		// Standard recycling: a new row is inflated and its holder cached in the tag once, and
		// later binds reuse both.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_order_list, null);
			h = getHolder(convertView);
			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
		}
		// Set on every bind because a recycled holder still carries the position of the row it
		// showed before; all click handlers and server callbacks look the order up through this
		// field.
		h.position = position;
		setView(h, position);

		return convertView;

	}

	private void setView(final ViewHolder h, final int position) {
		// The order number gets a "(快捷)" suffix only when quickType is "0", the same test that
		// selects the compact quick-order layout further down.
		h.tv_order_num.setText("订单号："
				+ MyApplication.getMyOrderList().get(position).getOrderNum()
				+ (MyApplication.getMyOrderList().get(position).getQuickType().equals("0") ? "(快捷)" : ""));
		// Status arrives as a string and is parsed here; parseInt throws NumberFormatException on
		// a non-numeric value.
		int status = Integer.parseInt(MyApplication.getMyOrderList()
				.get(position).getStatus());
		// Every case explicitly sets the widgets it uses, because a reused row may still show
		// another status's buttons. For example, case 3 turns off the editable box and submit
		// button that case 2 turned on.
		switch (status) {
		case 0:
			h.btn_cancle_order.setVisibility(View.VISIBLE);
			h.btn_cancle_order.setText("取消订单");
			h.tv_order_state_myorder_footer.setText("订单状态:待接单");
			h.bn_mu_btn_myorder.setVisibility(View.INVISIBLE);
			h.tv_store_name_myorder_footer.setVisibility(View.GONE);
			break;
		case 1:
			h.btn_cancle_order.setVisibility(View.VISIBLE);
			h.btn_cancle_order.setText("取消/催单");
			h.tv_order_state_myorder_footer.setText("订单状态:待收货");
			h.bn_mu_btn_myorder.setText("确认收货");
			h.bn_mu_btn_myorder.setVisibility(View.VISIBLE);
			h.tv_store_name_myorder_footer.setVisibility(View.VISIBLE);
			break;
		case 2:
			h.tv_store_name_myorder_footer.setVisibility(View.VISIBLE);
			h.btn_cancle_order.setVisibility(View.GONE);
			h.tv_order_state_myorder_footer.setText("订单状态:待评价");
			h.bn_mu_btn_myorder.setVisibility(View.VISIBLE);
			h.rb_star.setIsIndicator(false);
			h.btn_commit_estimate.setVisibility(View.VISIBLE);
			h.et_extimate.setEnabled(true);
			// Status 2 makes the review editable: the stars accept input, the submit button shows
			// and the text box gets a fixed height and input background.
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// densityDpi*80/160 converts 80dp to pixels; at 320 dpi this is 320*80/160 = 160 px.
			h.et_extimate.getLayoutParams().height = dm.densityDpi * 80 / 160;
			h.et_extimate.setBackgroundResource(R.drawable.input);
			// The toggle button reads "收起" (collapse) while the review panel is open and "评价"
			// (review) while it is closed, matching the bean's contentShow flag.
			if (MyApplication.getMyOrderList().get(position).isContentShow()) {
				h.bn_mu_btn_myorder.setText("收起");
			} else {
				h.bn_mu_btn_myorder.setText("评价");
			}
			break;

		case 3:
			h.tv_store_name_myorder_footer.setVisibility(View.VISIBLE);
			h.btn_cancle_order.setVisibility(View.GONE);
			h.tv_order_state_myorder_footer.setText("订单状态:已评价");
			if (MyApplication.getMyOrderList().get(position).isContentShow()) {
				h.bn_mu_btn_myorder.setText("收起");
			} else {
				h.bn_mu_btn_myorder.setText("查看评价");
			}
			h.bn_mu_btn_myorder.setVisibility(View.VISIBLE);
			// Status 3 shows the review already submitted: stars become indicator-only and the
			// text box is disabled, shrunk to its content and stripped of its background.
			h.rb_star.setIsIndicator(true);
			h.btn_commit_estimate.setVisibility(View.GONE);
			h.et_extimate.setEnabled(false);
			h.et_extimate.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			h.et_extimate.setBackgroundDrawable(null);
			break;
		case 4:
			h.btn_cancle_order.setVisibility(View.GONE);
			h.tv_order_state_myorder_footer.setText("订单状态:已取消");
			h.bn_mu_btn_myorder.setVisibility(View.INVISIBLE);
			h.tv_store_name_myorder_footer.setVisibility(View.GONE);
			break;
		case 6:
			h.btn_cancle_order.setVisibility(View.GONE);
			h.tv_order_state_myorder_footer.setText("订单状态:异常订单");
			h.bn_mu_btn_myorder.setVisibility(View.INVISIBLE);
			h.tv_store_name_myorder_footer.setVisibility(View.VISIBLE);
			break;
		}
		// Panel visibility follows the bean's contentShow flag rather than the recycled view's
		// state, so the open or closed state survives scrolling.
		if (MyApplication.getMyOrderList().get(position).isContentShow()) {
			h.ll_estimate.setVisibility(View.VISIBLE);
		} else {
			h.ll_estimate.setVisibility(View.GONE);
		}
		// Quick orders (quickType "0") let the nested list wrap its content and hide the totals,
		// payment line and show-more button.
		if(MyApplication.getMyOrderList().get(position).getQuickType().equals("0")){
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) h.lv_order.getLayoutParams();
			lp.height = LayoutParams.WRAP_CONTENT;
			// The bottom margin is -24dp in pixels, e.g. density 2.0 gives -48, which pulls the
			// footer up under the nested list.
			lp.setMargins(0, 0, 0, (int)(-24f*(dm.density)));
			h.lv_order.setLayoutParams(lp);
			h.tv_all_count.setVisibility(View.GONE);
			h.tv_all_number.setVisibility(View.GONE);
			h.tv_all_myorder_footer.setVisibility(View.GONE);
			h.tv_pay_myorder_footer.setVisibility(View.GONE);
			h.btn_show_more.setVisibility(View.GONE);
		}else{
			// Regular orders size the nested ListView by hand, one row being 80dp plus 1 px.
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			int size = MyApplication.getMyOrderList().get(position)
					.getChildList().size();
			// At 320 dpi one row is 161 px. With 2 items the list is 322 px and has no button.
			// With 5 items it is 483 px (3 rows) collapsed, or 805 px when showAll is set.
			if (size <= 3) {
				h.lv_order.getLayoutParams().height = (dm.densityDpi*80/160+1)
						* size;
				h.btn_show_more.setVisibility(View.GONE);
			} else {
				if (MyApplication.getMyOrderList().get(position).isShowAll()) {
					h.lv_order.getLayoutParams().height = (dm.densityDpi*80/160+1)
							* size;
					h.btn_show_more.setText("-收起商品");
					h.btn_show_more.setVisibility(View.VISIBLE);
				} else {
					h.lv_order.getLayoutParams().height = (dm.densityDpi*80/160+1)* 3;
					h.btn_show_more.setText("+显示全部商品");
					h.btn_show_more.setVisibility(View.VISIBLE);
				}

			}
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) h.lv_order.getLayoutParams();
			// The margin is reset to zero because this row may have been bound as a quick order
			// with a negative margin before.
			lp.setMargins(0, 0, 0, 0);
			h.tv_all_count.setVisibility(View.VISIBLE);
			h.tv_all_number.setVisibility(View.VISIBLE);
			h.tv_all_myorder_footer.setVisibility(View.VISIBLE);
			h.tv_pay_myorder_footer.setVisibility(View.VISIBLE);
			h.tv_all_count.setText("商品总数:"
					+ MyApplication.getMyOrderList().get(position).getCounts());
			h.tv_all_number.setText("￥"
					+ MyApplication.getMyOrderList().get(position).getAmount());
			// With no payment code, the label falls back to type: "0" means online payment and
			// anything else cash on delivery. Otherwise the code indexes PAYMENT, e.g. "2" selects
			// "支付宝".
			String payment = MyApplication.getMyOrderList().get(position).getPayment();
			if(payment == null){
				h.tv_pay_myorder_footer.setText("支付方式:"
						+ ("0".equals(MyApplication.getMyOrderList().get(position).getType()) ? "在线支付" :"货到付款"));
			}else{
				h.tv_pay_myorder_footer.setText("支付方式:"+PAYMENT[Integer.parseInt(payment)]);
			}
		}
		// The merchant line is always filled, but earlier status cases decide whether it is
		// visible.
		h.tv_store_name_myorder_footer.setText("接单商家:"
				+ MyApplication.getMyOrderList().get(position).getNickname());
		// The listener is attached before the rating is set so that the setRating calls below
		// update the tv_manyi label.
		h.rb_star.setOnRatingBarChangeListener(h);
		// Resetting to 0 first makes the next setRating a real change even when the recycled bar
		// already showed the same level, so the listener fires and the label is refreshed.
		h.rb_star.setRating(0);
		// The stored level is parsed as an integer string; parseInt throws on a non-numeric value.
		h.rb_star
				.setRating(Integer.parseInt(MyApplication.getMyOrderList().get(
						position).getLevel()));
		h.et_extimate.setText(MyApplication.getMyOrderList().get(position)
				.getContext());
		// A fresh child adapter is built on every bind from this order's child list, so the nested
		// rows always match the current position.
		h.lv_order.setAdapter(new AdapterInAdapter(context, MyApplication
				.getMyOrderList().get(position).getChildList()));
		// All four buttons share the holder as their listener, and onClick tells them apart by
		// view id.
		h.btn_cancle_order.setOnClickListener(h);
		h.bn_mu_btn_myorder.setOnClickListener(h);
		h.btn_commit_estimate.setOnClickListener(h);
		h.btn_show_more.setOnClickListener(h);
	}

	/**
	 * Looks up every child view once per inflated row so later binds skip findViewById; note that
	 * lv_order is bound to the id lv_orders.
	 */
	private ViewHolder getHolder(View v) {
		ViewHolder temp = new ViewHolder();
		temp.tv_store_name_myorder_footer = (TextView) v
				.findViewById(R.id.tv_store_name_myorder_footer);
		temp.tv_order_num = (TextView) v.findViewById(R.id.tv_order_num);
		temp.tv_all_count = (TextView) v.findViewById(R.id.tv_all_count);
		temp.tv_all_number = (TextView) v.findViewById(R.id.tv_all_number);
		temp.tv_pay_myorder_footer = (TextView) v
				.findViewById(R.id.tv_pay_myorder_footer);
		temp.tv_order_state_myorder_footer = (TextView) v
				.findViewById(R.id.tv_order_state_myorder_footer);
		temp.btn_cancle_order = (Button) v.findViewById(R.id.btn_cancle_order);
		temp.btn_commit_estimate = (Button) v
				.findViewById(R.id.btn_commit_estimate);
		temp.bn_mu_btn_myorder = (Button) v.findViewById(R.id.bn_mu_btn_myorder);
		temp.lv_order = (ListView) v.findViewById(R.id.lv_orders);
		temp.rb_star = (RatingBar) v.findViewById(R.id.rb_star);
		temp.et_extimate = (EditText) v.findViewById(R.id.et_extimate);
		temp.ll_estimate = (LinearLayout) v.findViewById(R.id.ll_estimate);
		temp.tv_manyi = (TextView) v.findViewById(R.id.tv_manyi);
		temp.btn_show_more = (Button) v.findViewById(R.id.btn_show_more);
		temp.tv_all_myorder_footer = (TextView) v.findViewById(R.id.tv_all_myorder_footer);
		return temp;
	}

	/**
	 * Per-row state plus every callback for that row. position is rewritten on each bind, so each
	 * handler acts on whichever order the row shows at click time.
	 */
	class ViewHolder implements OnRatingBarChangeListener, OnClickListener,
			Runnable {
		int position;
		TextView tv_store_name_myorder_footer;
		TextView tv_order_num;
		TextView tv_all_count;
		TextView tv_all_number;
		TextView tv_pay_myorder_footer;
		TextView tv_order_state_myorder_footer;
		TextView tv_all_myorder_footer;
		Button btn_cancle_order;
		Button btn_commit_estimate;
		Button bn_mu_btn_myorder;
		Button btn_show_more;
		ListView lv_order;
		RatingBar rb_star;
		EditText et_extimate;
		LinearLayout ll_estimate;
		TextView tv_manyi;

		@Override
		public void onRatingChanged(RatingBar arg0, float rating,
				boolean fromUser) {
			// The rating is rounded to a whole star count, e.g. 2.5 gives 3 and "满意！". A rating of
			// 0 matches no case and leaves the label as it was.
			int number = Math.round(rating);
			switch (number) {
			case 1:
				tv_manyi.setText("不满意！");
				break;
			case 2:
				tv_manyi.setText("一般般！");
				break;
			case 3:
				tv_manyi.setText("满意！");
				break;
			case 4:
				tv_manyi.setText("比较满意！");
				break;
			case 5:
				tv_manyi.setText("非常满意！");
				break;
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_cancle_order:
				// Cancelling offers two flows by status: status 0 confirms a direct deletion with
				// no reason, and status 1 asks for a reason first. Other statuses do nothing here.
				switch (Integer.parseInt(MyApplication.getMyOrderList()
						.get(position).getStatus())) {
				case 0:
					cancleOrderOnStatusZero();
					break;
				case 1:
					cancleOrderOnStatusOne();
					break;
				}
				break;

			case R.id.bn_mu_btn_myorder:
				int status = Integer.parseInt(MyApplication.getMyOrderList()
						.get(position).getStatus());
				switch (status) {
				case 1:
					// Status 1 confirm-receipt dialog: "yes" posts the receipt for the current
					// order and closes the dialog, "no" only closes it.
					final View querenDialog = LayoutInflater
							.from(context).inflate(R.layout.dialog_in_order,
									null);
					TextView yes1 = (TextView) querenDialog
							.findViewById(R.id.tv_dialog_yes);
					TextView no1 = (TextView) querenDialog
							.findViewById(R.id.tv_dialog_no);
					TextView message1 = (TextView) querenDialog
							.findViewById(R.id.tv_dialog_message);
					TextView title1 = (TextView) querenDialog
							.findViewById(R.id.tv_dialog_title);
					title1.setText("确定已收到货？");
					message1.setText("请您收到货后在点击“确认收货”，否则可能钱货两空哦！");
					final Dialog ad1 = new Dialog(context,
							R.style.loading_dialog);
					ad1.setContentView(querenDialog);
					yes1.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							sayGet(MyApplication.getMyOrderList().get(position)
									.getOrderId());
							ad1.dismiss();
						}
					});
					no1.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							ad1.dismiss();
						}
					});
					ad1.show();

					break;
				case 2:
				case 3:
					// For statuses 2 and 3 this button toggles the review panel and stores the new
					// state on the bean, so setView restores it after recycling.
					if (ll_estimate.getVisibility() == View.GONE) {
						ll_estimate.setVisibility(View.VISIBLE);
						MyApplication.getMyOrderList().get(position)
								.setContentShow(true);
						// Posted rather than run inline so that run() measures rb_star after the
						// now-visible panel has been laid out and its width is no longer zero.
						rb_star.post(this);
						bn_mu_btn_myorder.setText("收起");
					} else {
						ll_estimate.setVisibility(View.GONE);
						MyApplication.getMyOrderList().get(position)
								.setContentShow(false);
						// On collapse the label goes back to "查看评价" (view review) for status 3 or
						// "评价" (review) for status 2, matching setView.
						bn_mu_btn_myorder.setText(status==3?"查看评价":"评价");
					}
					break;
				default:
					break;
				}
				break;
			case R.id.btn_commit_estimate:
				// A rounded level of 0 means no star was chosen; instead of posting, a one-button
				// dialog 360 px wide asks for a rating.
				int level = Math.round(rb_star.getRating());
				String sEstimate = et_extimate.getText().toString();
				if (level == 0) {
					final View cancleDialog = LayoutInflater.from(context)
							.inflate(R.layout.dialog_in_order, null);
					TextView yes = (TextView) cancleDialog
							.findViewById(R.id.tv_dialog_yes);
					TextView no = (TextView) cancleDialog
							.findViewById(R.id.tv_dialog_no);
					TextView message = (TextView) cancleDialog
							.findViewById(R.id.tv_dialog_message);
					TextView title = (TextView) cancleDialog
							.findViewById(R.id.tv_dialog_title);
					title.setVisibility(View.GONE);
					no.setVisibility(View.GONE);
					message.setText("请打分！");
					final Dialog ad = new Dialog(context,
							R.style.loading_dialog);
					ad.setContentView(cancleDialog, new ViewGroup.LayoutParams(
							360, LayoutParams.WRAP_CONTENT));
					yes.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							ad.dismiss();
						}
					});
					ad.show();
				} else {
					// The review text is trimmed before sending, so whitespace-only text is sent
					// as an empty string.
					estimate(
							level,
							sEstimate.trim(),
							MyApplication.getMyOrderList().get(position)
									.getOrderId());
				}
				break;
			case R.id.btn_show_more:
				// Flips the bean's showAll flag and redraws, and setView then recomputes the
				// nested list height and button label.
				MyApplication.getMyOrderList().get(position)
						.setShowAll(!MyApplication.getMyOrderList().get(position).isShowAll());
				notifyDataSetChanged();
				break;
			}
		}

		/**
		 * Cancellation with a reason for an order the merchant has already accepted. The dialog's
		 * radio group supplies preset reasons and one option unlocks free text.
		 */
		private void cancleOrderOnStatusOne() {
			final View cancleDialog = LayoutInflater.from(context).inflate(
					R.layout.dialog2_in_order, null);
			final RadioGroup rg_cause = (RadioGroup) cancleDialog
					.findViewById(R.id.rg_cause);
			final EditText et_cause = (EditText) cancleDialog
					.findViewById(R.id.et_cause);
			rg_cause.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Only the rb_caus5 option enables the text box; choosing any other option
					// disables it again.
					if (checkedId == R.id.rb_caus5) {
						et_cause.setEnabled(true);
					} else {
						et_cause.setEnabled(false);
					}
				}
			});
			Button btn_confirm = (Button) cancleDialog
					.findViewById(R.id.btn_confirm);
			Button btn_cancel = (Button) cancleDialog
					.findViewById(R.id.btn_cancel);
			final Dialog ad = new Dialog(context, R.style.loading_dialog);
			ad.setContentView(cancleDialog);
			btn_confirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With rb_caus5 checked, the typed text is the reason and an empty box only
					// shows a toast. Otherwise the reason is the label text of the checked radio
					// button.
					if (rg_cause.getCheckedRadioButtonId() == R.id.rb_caus5) {
						if (TextUtils.isEmpty(et_cause.getText().toString())) {
							Toast.makeText(context, "请输入您的原因", Toast.LENGTH_SHORT)
									.show();
						} else {
							cancleOrder(MyApplication.getMyOrderList()
									.get(position).getOrderId(), et_cause
									.getText().toString());
							ad.dismiss();
						}
					} else {
						cancleOrder(
								MyApplication.getMyOrderList().get(position)
										.getOrderId(),
								((TextView) cancleDialog
										.findViewById(rg_cause
												.getCheckedRadioButtonId()))
										.getText().toString());
						ad.dismiss();
					}

				}
			});
			btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ad.dismiss();
				}
			});
			ad.show();
		}

		/**
		 * Direct cancellation for an order not yet accepted: after confirmation it posts with a
		 * null reason, so no reason parameter is sent.
		 */
		public void cancleOrderOnStatusZero() {
			final View cancleDialog = LayoutInflater.from(context).inflate(
					R.layout.dialog_in_order, null);
			TextView yes = (TextView) cancleDialog
					.findViewById(R.id.tv_dialog_yes);
			TextView no = (TextView) cancleDialog
					.findViewById(R.id.tv_dialog_no);
			TextView message = (TextView) cancleDialog
					.findViewById(R.id.tv_dialog_message);
			TextView title = (TextView) cancleDialog
					.findViewById(R.id.tv_dialog_title);
			title.setText("取消订单");
			message.setText("点击确定按钮将直接删除订单，您确定要取消订单吗？");
			final Dialog ad = new Dialog(context, R.style.loading_dialog);
			ad.setContentView(cancleDialog);
			yes.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					cancleOrder(
							MyApplication.getMyOrderList().get(position)
									.getOrderId(), null);
					ad.dismiss();
				}
			});
			no.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ad.dismiss();
				}
			});
			ad.show();
		}

		private void estimate(int level, String sEstimate, String orderId) {
			// A login state of 0 blocks the review with a toast and sends no request.
			if (MyApplication.getLoginState() == 0) {
				Toast.makeText(context, "请先登录！", Toast.LENGTH_SHORT).show();
			} else {
				// The progress dialog opened here is dismissed in both the success and failure
				// callbacks before anything else runs.
				context.showProgressDialog();
				AsyncHttpClient ahc = new AsyncHttpClient();
				RequestParams p = new RequestParams();
				p.put("userId", MyApplication.uib.getUserid());
				p.put("orderId", orderId);
				p.put("level", level + "");
				p.put("content", sEstimate);
				ahc.post(MyApplication.BASE_URL + "phoneOrder/evaluation", p, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						context.dismissProgressDialog();
						try {
							// The server's integer "message" is the result code: 0 is success and
							// 1 failure. Other codes fall through silently, and a missing field is
							// only printed.
							int result = response.getInt("message");
							switch (result) {
							case 0:
								// The tab shown now is saved, currentTab is set to 1 and changTab
								// gets the saved value, so the activity knows both the old and new
								// tab.
								int shownTab = context.currentTab;
								context.currentTab = 1;
								context.changTab(shownTab);
								break;
							case 1:
								Toast.makeText(context, "评价失败",
										Toast.LENGTH_SHORT).show();
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						context.dismissProgressDialog();
						Toast.makeText(context, "网络异常！", Toast.LENGTH_SHORT)
								.show();
					}
				});
			}

		}

		/**
		 * Confirms receipt of an order. On success the activity moves to tab 2, and codes 1 and 2
		 * report a failed confirmation or a problem order.
		 */
		private void sayGet(String orderId) {
			context.showProgressDialog();
			AsyncHttpClient ahc = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("orderId", orderId);
			ahc.post(MyApplication.BASE_URL + "phoneOrder/takeOrder", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							super.onSuccess(response);
							context.dismissProgressDialog();
							try {
								int result = response.getInt("message");
								switch (result) {
								case 0:
									int shownTab = context.currentTab;
									context.currentTab = 2;
									context.changTab(shownTab);
									break;
								case 1:
									Toast.makeText(context, "确认失败！",
											Toast.LENGTH_SHORT).show();
									break;
								case 2:
									Toast.makeText(context, "订单异常！",
											Toast.LENGTH_SHORT).show();
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							context.dismissProgressDialog();
							Toast.makeText(context, "网络异常！", Toast.LENGTH_SHORT)
									.show();
						}

					});
		}

		/**
		 * Posts a cancellation for the given order, used by both cancel flows; reason may be null.
		 */
		private void cancleOrder(String orderId, String reason) {
			context.showProgressDialog();
			AsyncHttpClient ahc = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("orderId", orderId);
			// A null reason leaves the parameter out entirely, which is how the status 0 flow
			// sends no reason.
			if (reason != null) {
				params.put("reason", reason);
			}
			ahc.post(MyApplication.BASE_URL + "phoneOrder/cancelOrder", params,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject response) {
							super.onSuccess(response);
							context.dismissProgressDialog();
							try {
								int result = response.getInt("message");
								switch (result) {
								case 0:
									// On success the row's cancel button is hidden at once,
									// without waiting for the list to refresh.
									btn_cancle_order.setVisibility(View.GONE);
									// Status "1" orders only get a notice that the request awaits
									// handling and the list stays as it is. Other orders move the
									// activity to tab 2 the same way sayGet does.
									if (MyApplication.getMyOrderList()
											.get(position).getStatus()
											.equals("1")) {
										final View cancleDialog = LayoutInflater
												.from(context)
												.inflate(
														R.layout.dialog_in_order,
														null);
										TextView yes = (TextView) cancleDialog
												.findViewById(R.id.tv_dialog_yes);
										TextView no = (TextView) cancleDialog
												.findViewById(R.id.tv_dialog_no);
										TextView message = (TextView) cancleDialog
												.findViewById(R.id.tv_dialog_message);
										TextView title = (TextView) cancleDialog
												.findViewById(R.id.tv_dialog_title);
										title.setText("取消订单");
										message.setText("取消订单请求已提交，由于商家已接单并开始配送，请等待后台处理！");
										no.setVisibility(View.GONE);
										final Dialog ad = new Dialog(context,
												R.style.loading_dialog);
										ad.setContentView(cancleDialog);
										yes.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View arg0) {
												ad.dismiss();
											}
										});
										ad.show();
									} else {
										int shownTab = context.currentTab;
										context.currentTab = 2;
										context.changTab(shownTab);
									}
									break;
								case 1:
									Toast.makeText(context, "取消失败！",
											Toast.LENGTH_SHORT).show();
									break;
								// Code 2 means delivery has already started and the order can no
								// longer be cancelled.
								case 2:
									Toast.makeText(context, "已开始送货，无法取消！",
											Toast.LENGTH_SHORT).show();
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							context.dismissProgressDialog();
							Toast.makeText(context, "网络异常！", Toast.LENGTH_SHORT)
									.show();
						}
					});
		}

		// Sizes the rating bar height to a fifth of its laid-out width
		@Override
		public void run() {
			// The height is set to one fifth of the measured width, e.g. a 300 px wide bar becomes
			// 60 px tall.
			rb_star.getLayoutParams().height = rb_star.getWidth() / 5;
			// Redrawing the list makes the rows pick up the changed rating bar height.
			notifyDataSetChanged();
		}

	}
	
	// Payment method labels, indexed by the order's payment code
	public static final String[] PAYMENT ={"","余额","支付宝","银联","货到付款","余额+支付宝","余额+银联","微信","余额+微信"};
}
