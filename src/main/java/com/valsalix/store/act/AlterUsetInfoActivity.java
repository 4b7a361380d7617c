/*
 * Lets a logged-in user edit their profile and replace their head photo, both against the shared
 * MyApplication.uib record. Each onStart refills the fields from uib, and a successful text update
 * writes the new values back into uib and the "userInfo" preferences. Changing the photo chains
 * several results: DialogHeadAct picks gallery or camera, then the chosen app, then the system
 * cropper. After that, getImageToView scales and saves the crop and submit1 uploads it. Each
 * network call shows a progress dialog that both its success and failure callbacks dismiss.
 */
package com.valsalix.store.act;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.valsalix.store.R;
import com.valsalix.store.base.BaseActivity;
import com.valsalix.store.util.CircleImageView;
import com.valsalix.store.util.ImageUtils;
import com.valsalix.store.util.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息界面
 * 
 */
public class AlterUsetInfoActivity extends BaseActivity implements
		View.OnClickListener{

	// 提交按钮
	Button btn_commit;
	// 用户信息输入框
	EditText et_nick_name,et_shouhuoren,et_phone_shouhuoren,
		et_home_address,et_company_address;
	// 返回按钮
	LinearLayout ll_back;
	//余额
	TextView tv_yue_value;
	/**
	 * Clicking the photo starts the change chain, and submit1 sets the server's new image URL on
	 * it after a successful upload.
	 */
	CircleImageView civ_head_photo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 如果把标题加上继续加载主布局，上方则出现标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_alter_user_info);
		init();
		control();
	}
	
	/**
	 * This runs again each time the screen returns, such as after the picker, camera and cropper,
	 * so the fields always show the current uib values. Unsent edits are overwritten on return.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		civ_head_photo.setImageUrl2(MyApplication.uib.getHeadphoto());
		et_nick_name.setText(MyApplication.uib.getNickname());
		et_phone_shouhuoren.setText(MyApplication.uib.getPhonenum());
		et_shouhuoren.setText(MyApplication.uib.getConsignee());
		et_home_address.setText(MyApplication.uib.getHomeaddress());
		et_company_address.setText(MyApplication.uib.getCompanyaddress());
		tv_yue_value.setText(MyApplication.uib.getBalance());
	}

	private void init() {
		tv_yue_value = ftv(R.id.tv_yue_value);
		ll_back = fll(R.id.ll_back);
		et_company_address = fet(R.id.et_company_address);
		et_home_address = fet(R.id.et_home_address);
		et_nick_name = fet(R.id.et_user_name);
		et_phone_shouhuoren = fet(R.id.et_phone_shouhuoren);
		et_shouhuoren = fet(R.id.et_shouhuoren);
		btn_commit = fbtn(R.id.btn_commit);
		civ_head_photo = (CircleImageView) findViewById(R.id.civ_head_photo);
	}

	private void control() {
		ll_back.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
		civ_head_photo.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			MyApplication.killActivity(this);
			break;
		case R.id.civ_head_photo:
			startActivityForResult(new Intent(AlterUsetInfoActivity.this,
					DialogHeadAct.class), REQUEST_DIALOG);
			break;
		case R.id.btn_commit:
			String nickName = et_nick_name.getText().toString();
			String shouhuoren = et_shouhuoren.getText().toString();
			String phone = et_phone_shouhuoren.getText().toString();
			String company_address = et_company_address.getText().toString();
			String home_address = et_home_address.getText().toString();
			
			// The limit counts chars, so an 11-character nickname passes and 12 is rejected.
			if (nickName.length() > 11) {
				Toast.makeText(this, "重设昵称不能超过11个字符", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// An empty phone is allowed. Otherwise it must be exactly 11 digits starting with 1:
			// "13800000000" passes, but "2380000000" or a 10-digit number is rejected.
			if (phone.length() != 0 && !phone.matches("^1\\d{10}$")) {
				Toast.makeText(this, "联系电话不正确！", Toast.LENGTH_SHORT).show();
				return;
			}
			commit(nickName,shouhuoren,phone,company_address,home_address);
			break;
		default:
			break;
		}
	}
	/**
	 * These request codes tell apart the four results in onActivityResult. The two file names are
	 * fixed, so each new photo or crop overwrites the last one in external storage.
	 */
	private static final int REQUEST_DIALOG = 14;// 拍照模式选择
	private static final int REQUEST_IMAGE = 10;// 相册选择
	private static final int REQUEST_CAMERA = 11;// 相机选择
	private static final int REQUEST_CROP = 12;// 裁剪图片
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";// 相机拍照图片存放的位置/名字
	private static final String CROP_IMAGE_FILE_NAME = "cropImageTemp.jpg";// 截取图片存放的位置

	/**
	 * Check if the device have sdcard.
	 * 
	 * @return boolean Device is have state.
	 */
	public static boolean hasSdcard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This check comes before any request code, so with no mounted storage even the
		// gallery-or-camera choice is dropped.
		if (!hasSdcard()) {
			Toast.makeText(this, "未找到存储卡，无法存储照片！",
					Toast.LENGTH_SHORT).show();
		} else {
			switch (requestCode) {
			case REQUEST_IMAGE:// 相册传值
				if (data != null) {
					startPhotoZoom(data.getData());
				}
				break;
			case REQUEST_CAMERA:// 相机传值
				File tempFile = new File(
						Environment.getExternalStorageDirectory(),
						IMAGE_FILE_NAME);
				if (resultCode == RESULT_OK) // a cancelled camera wrote no photo
					startPhotoZoom(Uri.fromFile(tempFile));
				break;
			case REQUEST_CROP:// 裁剪完成
				if (resultCode == RESULT_OK) {
					try {
						getImageToView();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				break;
			case REQUEST_DIALOG:
				// DialogHeadAct reports the choice through its result code: 101 opens the gallery
				// and 102 the camera. Any other code, such as a cancel, ends the chain here.
				switch (resultCode) {
				case 101:
					Intent intentFromGallery = new Intent();
					intentFromGallery.setType("image/*"); // 设置文件类型
					intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
					intentFromGallery.putExtra("return-data", false);
					intentFromGallery.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Environment
									.getExternalStorageDirectory(),
									IMAGE_FILE_NAME)));
					intentFromGallery.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.toString());
					startActivityForResult(intentFromGallery, REQUEST_IMAGE);
					break;
				case 102:
					Intent intentFromCapture = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full-size photo to IMAGE_FILE_NAME, which the
					// REQUEST_CAMERA branch then hands to the cropper.
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri
							.fromFile(new File(Environment
									.getExternalStorageDirectory(),
									IMAGE_FILE_NAME)));
					startActivityForResult(intentFromCapture, REQUEST_CAMERA);
					break;
				}
				break;
			}
		}
	}

	/**
	 * 开启截图界面
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");
		}
		// The crop goes through the "com.android.camera.action.CROP" intent, and its output is
		// written to CROP_IMAGE_FILE_NAME rather than returned in the Intent. For that reason the
		// REQUEST_CROP branch reads the file instead of the result data.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// A 1:1 aspect with 160x160 output gives a square image that suits the round head view.
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 160);// 输出图片大小
		intent.putExtra("outputY", 160);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
				Environment.getExternalStorageDirectory(), CROP_IMAGE_FILE_NAME)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, REQUEST_CROP);
	}

	/**
	 * 保存裁剪之后的图片数据
	 * 
	 */
	private void getImageToView() throws Exception {
		// The crop output is read back from the same fixed path that startPhotoZoom gave the
		// cropper.
		Uri uri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), CROP_IMAGE_FILE_NAME));
		String pathName = ImageUtils.getRealFilePath(this, uri);
	    WindowManager wm = (WindowManager)  getSystemService(Context.WINDOW_SERVICE);
	  
	    int width = wm.getDefaultDisplay().getWidth();
	    int height = wm.getDefaultDisplay().getHeight();
		// The bounds are a quarter of the screen size: on a 1080x1920 display
		// ImageUtils.copressBitmap gets 270 and 480.
		Bitmap newBitmap = ImageUtils.copressBitmap(pathName, width / 4,
				height / 4);
		
		String photoName = "asdfj.jpg";
		String picPath = Environment.getExternalStorageDirectory() + "/fhkj/"
				+ photoName;
		// The scaled bitmap is saved under a fixed name in the "fhkj" folder, so each upload
		// replaces the previous file. picPath points at that same file.
		AlterUsetInfoActivity.savePhotoToSDCard(newBitmap, photoName,
				Environment.getExternalStorageDirectory() + "/fhkj/");
		File file = new File(picPath);
		try {

			InputStream is = new FileInputStream(picPath);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inTempStorage = new byte[100 * 1024];
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inPurgeable = true;
			opts.inSampleSize = 4;
			opts.inInputShareable = true;
			
			BitmapFactory.decodeStream(is, null, opts);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (file != null) {
			Log.i("aaa", "文件路径:" + file.getPath());
			Log.d("aaa",MyApplication.BASE_URL + "phoneUsers/user_myImg?userId="+MyApplication.uib.getUserid());
			submit1(
					file,
					MyApplication.BASE_URL + "phoneUsers/user_myImg?userId="
							+ MyApplication.uib.getUserid());
		}
	}

	/**
	 * 保存照片到SDCard
	 * 
	 * @param photoBitmap
	 *            ,照片
	 * @param photoName
	 *            ,照片最后保存的名称
	 * @param path
	 *            ,SDCard路径
	 */

	public static void savePhotoToSDCard(Bitmap photoBitmap,
			String photoName, String path) {
		// When storage is not mounted, nothing is written and the method returns quietly.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Opening the stream creates the file even when the bitmap is null. In that case it
			// stays empty because nothing is compressed into it.
			File photoFile = new File(path, photoName);
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(photoFile);
				if (photoBitmap != null) {
					if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
							fileOutputStream)) {
						fileOutputStream.flush();
					}
				}
			} catch (FileNotFoundException e) {
				// If opening or writing fails, the partly written file is deleted so later readers
				// never see it.
				photoFile.delete();
				e.printStackTrace();
			} catch (IOException e) {
				photoFile.delete();
				e.printStackTrace();
			} finally {
				// The stream is closed in finally, so it is released whether or not the write
				// failed.
				try {
					if (fileOutputStream != null)
						fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void submit1(File file, String url) {
		showProgressDialog();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams rp = new RequestParams();
		// userId is sent both in the query string built by getImageToView and as a form field.
		rp.put("userId", MyApplication.uib.getUserid());

		try {
			// If the file can't be opened, the exception is only logged and the post still goes
			// out carrying just userId.
			rp.put("image", new FileInputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		client.post(url, rp, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Log.d("aaa",response.toString());
				super.onSuccess(response);
				dismissProgressDialog();
				try {
					// The server replies with "message" 0 for success, carrying the new URL in
					// "img", or 1 for failure. Any other value changes nothing and shows no toast.
					int result = response.getInt("message");
					switch (result) {
					case 0:
						String url = response.getString("img");
						// Setting the URL on uib keeps it in step with the view. Later onStart
						// calls read the photo from uib.
						MyApplication.uib.setHeadphoto(url);
						civ_head_photo.setImageUrl(url);
						Toast.makeText(AlterUsetInfoActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
						break;
					case 1:
						Toast.makeText(AlterUsetInfoActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Toast.makeText(AlterUsetInfoActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				dismissProgressDialog();
			}
		});
	}
	
	/**
	 * Parameters are final because the success callback copies them into uib. uib changes only
	 * when the server confirms, so a failed save leaves the old values in place.
	 */
	private void commit(final String nickName ,final String shouhuoren,final String phone,final String company_address,final String home_address) {
		showProgressDialog();
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("nickname", nickName);
		params.put("consignee", shouhuoren);
		params.put("phonenum", phone);
		params.put("companyAddress", company_address);
		params.put("homeAddress", home_address);
		params.put("userId", MyApplication.uib.getUserid());
		ahc.post(MyApplication.BASE_URL + "phoneUsers/updateUser",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						dismissProgressDialog();
						try {
							int result = response
									.getInt("message");
							switch (result) {
							case 0:
								MyApplication.uib.setNickname(nickName);
								MyApplication.uib.setConsignee(shouhuoren);
								MyApplication.uib.setPhonenum(phone);
								MyApplication.uib.setCompanyaddress(company_address);
								MyApplication.uib.setHomeaddress(home_address);
								// uib is updated first so every field saved here, including those
								// not edited on this screen, reflects the confirmed profile. The
								// whole record is rewritten into "userInfo" along with the current
								// login state.
								SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("balance", MyApplication.uib.getBalance());
								editor.putString("companyAddress", MyApplication.uib.getCompanyaddress());
								editor.putString("consignee", MyApplication.uib.getConsignee());
								editor.putString("countDay", MyApplication.uib.getCountday());
								editor.putString("headPhoto", MyApplication.uib.getHeadphoto());
								editor.putString("homeAddress", MyApplication.uib.getHomeaddress());
								editor.putString("integral", MyApplication.uib.getIntegral());
								editor.putString("nickname", MyApplication.uib.getNickname());
								editor.putString("phoneNum", MyApplication.uib.getPhonenum());
								editor.putString("sign", MyApplication.uib.getSign());
								editor.putString("userId", MyApplication.uib.getUserid());
								editor.putInt("loginState", MyApplication.getLoginState());
								editor.commit();
								showDialog("提交成功");
								break;
							case 1:
								showDialog("提交失败");
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Builds a one-button notice: the title and the "no" button are hidden, and
					// "yes" only dismisses the dialog.
					public void showDialog(String message) {
						final View v = LayoutInflater.from(
								AlterUsetInfoActivity.this).inflate(
								R.layout.dialog_in_order, null);
						final Dialog ad = new Dialog(
								AlterUsetInfoActivity.this,
								R.style.loading_dialog);
						TextView tv_dialog_title = (TextView) v
								.findViewById(R.id.tv_dialog_title);
						TextView tv_dialog_message = (TextView) v
								.findViewById(R.id.tv_dialog_message);
						TextView tv_dialog_yes = (TextView) v
								.findViewById(R.id.tv_dialog_yes);
						TextView tv_dialog_no = (TextView) v
								.findViewById(R.id.tv_dialog_no);
						tv_dialog_title.setVisibility(View.GONE);
						tv_dialog_message.setText(message);
						tv_dialog_no.setVisibility(View.GONE);
						// The width is a fixed 360 pixels, and the height wraps the message.
						ad.setContentView(v, new ViewGroup.LayoutParams(360,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						tv_dialog_yes.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								ad.dismiss();
							}
						});
						ad.show();
						
					}
					
					// A network failure leaves uib and the preferences unchanged, so the fields
					// keep the user's edits until the next onStart.
					@Override
					public void onFailure(Throwable error, String content) {
						dismissProgressDialog();
						super.onFailure(error, content);
						Toast.makeText(AlterUsetInfoActivity.this, "网络异常！", Toast.LENGTH_LONG).show();
					}
					
				});
	} 
	
}
