/*
 * Keeps the signed-in user's state and sends the app's requests to the wristband server. Every
 * network method follows one pattern: it builds a parameter map on the calling thread, creates a
 * Handler there, and runs the HTTP call on a shared pool of worker threads. The worker then posts
 * a Message whose what is -1 for a ResultInfo error or 1 for success, so PostDataCallback runs on
 * the Handler's thread. Login state lives in two fields mirrored into AppConfig keys such as
 * "user.id"; initLoginInfo restores it and loginOut clears it. User information is also cached as
 * a serialized file in app-private storage through saveObject and readObject.
 */
package com.zalvazo.smartwristband.mobile.dataserver;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvazo.smartwristband.mobile.AppApplication;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.HttpOperations;
import com.zalvazo.smartwristband.mobile.common.StringUtils;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.data.mode.SleepInfo;
import com.zalvazo.smartwristband.mobile.data.mode.SportInfo;
import com.zalvazo.smartwristband.mobile.data.mode.TipsInfo;
import com.zalvazo.smartwristband.mobile.data.mode.UpgradeData;
import com.zalvazo.smartwristband.mobile.data.mode.UserInfo;
import com.zalvazo.smartwristband.mobile.data.mode.UserInformation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AppServerManager {
	public static final String WRIST_FEEDBACK_PATH = "http://www.wristband.example/Wrist/FeedBackService?Action=ClientFeedBack";
	public static final String WRIST_UPGRADE_PATH = "http://www.wristband.example/Wrist/Upgrate";
	public static final String WRIST_TIP_PATH = "http://www.wristband.example/Wrist/Tips?Action=SportTips";
	public static final String WRIST_TIP_SLEEP_PATH = "http://www.wristband.example/Wrist/Tips?Action=SleepTips";
	public static final String WRIST_EXCEPTION_PATH="http://www.wristband.example/Wrist/UploadErrorLog";
	/**
	 * One endpoint serves register, login, user-info upload and fetch, and sport and sleep
	 * uploads; the action string passed with each request tells them apart.
	 */
	public static final String WRIST_USER_PATH = "https://203.0.113.10/Wrist/test";
	public static final String WRIST_PORTRAIT_PATH = "http://203.0.113.10/Wrist/UploadFile";
	public static final String WRIST_USER_HEALTH_CHANNEL = "http://203.0.113.10/Wrist/HealthChannel";
	public static final String WRIST_USER_DIAGNOSIS = "http://203.0.113.10/Wrist/Diagnosis";
	private static final int DEFAULT_THREAD_POOL_SIZE = 3;
	private AppApplication mContext;
	/**
	 * Only in memory; loginUserId is sent as Uid or UId by most requests, so it is 0 after
	 * loginOut until the next login or restore.
	 */
	private boolean isLogin = false;
	private int loginUserId;
	private static AppServerManager mInstance;
	/**
	 * Static, so every request from this class shares the same three threads; a fourth request
	 * queues until one of them finishes.
	 */
	private static ThreadPoolExecutor mExecutor = (ThreadPoolExecutor)Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
	public Boolean isNext = false;

	/**
	 * Lazily creates one instance bound to the application passed on the first call; the argument
	 * of every later call is ignored.
	 */
	public static AppServerManager getInstance(AppApplication ct){
		if (mInstance == null) {
			mInstance = new AppServerManager(ct);
		}
		return mInstance;
	}
	
	private AppServerManager(AppApplication ct){
		mContext = ct;
	}
	
	/**
	 * Clears the in-memory state and the persisted profile keys; "user.headicon" is not in this
	 * list, so a stored icon URL stays in AppConfig.
	 */
	public void loginOut() {
		isLogin = false;
		loginUserId = 0;
		AppConfig.getInstance(mContext).removeConfig(
				"cookie", "user.id",
				"user.isRemember", "user.born.date",
				"user.height", "user.name",
				"user.weight", "user.sex");
	}

	public boolean isLogining() {
		return isLogin;
	}

	public int getUserId() {
		return this.loginUserId;
	}
	
	public void setUserId(int userid){
		loginUserId=userid;
	}

	/**
	 * 初始化登录信息，未记住登录时清除登录信息
	 */
	public void initLoginInfo() {
		// Values missing from AppConfig come back as uid 0 and not remembered, which takes the
		// else branch below.
		UserInfo loginUser = getUserInfo();
		if (loginUser != null && loginUser.getUid() > 0
				&& loginUser.isUserRemember()) {
			isLogin = true;
			loginUserId = loginUser.getUid();
		} else {
			// A session not marked as remembered is wiped here, so it does not survive an app
			// restart.
			loginOut();
		}
	}

	/**
	 * Updates memory before persisting, so isLogining and getUserId reflect the new user as soon
	 * as this returns.
	 */
	public void saveUserInfo(final UserInfo userInfo) {
		loginUserId = userInfo.getUid();
		isLogin = true;
		AppConfig.getInstance(mContext).setConfig(new Properties() {
			{
				setProperty("user.id",
						String.valueOf(userInfo.getUid()));
				setProperty("user.isRemember",
						String.valueOf(userInfo.isUserRemember()));
				setProperty("user.headicon",
						userInfo.getHeadIconUrl());
			}
		});
	}

	/**
	 * Height and weight are truncated to whole numbers, e.g. 172.8 is stored as "172".
	 */
	public void saveUserInfomation(final UserInformation userInfo) {
		AppConfig.getInstance(mContext).setConfig(new Properties() {
			{
				setProperty("user.sex",
						String.valueOf(userInfo.getSex()));
				setProperty("user.height",
						String.valueOf((int) userInfo.getHeight()));
				setProperty("user.headicon",
						userInfo.getHeadIcon());
				setProperty("user.weight",
						String.valueOf((int) userInfo.getWeight()));
			}
		});
		// A null birth date leaves any previously stored "user.born.date" untouched instead of
		// overwriting it.
		if (userInfo.getBornDate() != null) {
			AppConfig.getInstance(mContext).setConfig(new Properties() {
				{
					setProperty("user.born.date",
							userInfo.getBornDate());
				}
			});
		}
	}

	/**
	 * Reads back the three keys written by saveUserInfo; a missing or unparseable id becomes 0.
	 */
	private UserInfo getUserInfo() {
		UserInfo res = new UserInfo();
		res.setUid(StringUtils.toInt(
				AppConfig.getInstance(mContext).getConfig(
						"user.id"), 0));
		res.setRemember(StringUtils.toBool(AppConfig.getInstance(mContext)
				.getConfig("user.isRemember")));
		res.setHeadIconUrl(AppConfig.getInstance(mContext).getConfig(
				"user.headicon"));
		return res;
	}

	public interface PostDataToServerResult {
		public void postDataResult(int res);
	}

	/**
	 * Both methods run on the Handler's thread. The success payload depends on the caller:
	 * UserInfo for register and login, UserInformation, TipsInfo or UpgradeData for the fetches,
	 * and null for the upload methods, which set no msg.obj.
	 */
	public interface PostDataCallback {
		public void PostDataSucc(Object res);

		public void PostDataError(ResultInfo res);
	}

	/**
	 * 用户注册
	 * 
	 * @param userName用户名
	 * @param password密码
	 * @param userEmail用户email
	 * @param postCallback回调处理
	 */
	public void userRegister(String userName, String password,
			final String userEmail, final PostDataCallback postCallback) {
		final Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("username", userName);
		params.put("password", password);
		params.put("email", userEmail);
		// Always sends 1, regardless of any remember choice made by the caller.
		params.put("keep_login", 1);
		
		// A no-argument Handler binds to the Looper of the thread that creates it, so this method
		// must be called from a thread that has one, normally the UI thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (postCallback != null) {
					switch (msg.what) {
					case -1:
						postCallback.PostDataError((ResultInfo) msg.obj);
						break;
					case 1:
						UserInfo user = (UserInfo) msg.obj;
						postCallback.PostDataSucc(user);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				Object result = HttpOperations._post(mContext,
						WRIST_USER_PATH, "Regist", params, null);
				// _post yields a ResultInfo on failure; anything else is treated as the response
				// body String and parsed into a UserInfo.
				if (result instanceof ResultInfo) {
					msg.what = -1;
					msg.obj = result;
				} else {
					msg.what = 1;
					msg.obj = UserInfo.parse(new ByteArrayInputStream(
							((String) result).getBytes()));
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * 用户登陆
	 * 
	 * @param userName用户名
	 * @param passwd密码
	 * @param postCallback回调处理
	 */
	public void userLogin(String userName, String passwd,
			final PostDataCallback postCallback) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", userName);
		params.put("password", passwd);

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (postCallback != null) {
					switch (msg.what) {
					case -1:
						postCallback.PostDataError((ResultInfo) msg.obj);
						break;
					case 1:
						UserInfo user = (UserInfo) msg.obj;
						// Login forces remember to true before saving, so initLoginInfo restores
						// this user on the next start.
						user.setRemember(true);
						saveUserInfo(user);
						Log.i("UserLogin", "HeadIcon: "+user.getHeadIconUrl());
						postCallback.PostDataSucc((UserInfo) msg.obj);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				Object result = HttpOperations._post(mContext,
						WRIST_USER_PATH, "Longin", params, null);
				if (result instanceof ResultInfo) {
					msg.what = -1;
					msg.obj = result;
				} else {
					msg.what = 1;
					msg.obj = UserInfo.parse(new ByteArrayInputStream(
							((String) result).getBytes()));
				}
				handler.sendMessage(msg);
			}
		});

	}


	public void updatePortrait(File portrait,
			final PostDataCallback postCallback) {
		final Map<String, Object> params = new HashMap<String, Object>();
		// The user id is captured when the method is called, not when the worker thread runs.
		params.put("Uid", loginUserId);
		final Map<String, File> files = new HashMap<String, File>();
		files.put("portrait", portrait);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (postCallback != null) {
					switch (msg.what) {
					case -1:
						postCallback.PostDataError((ResultInfo) msg.obj);
						break;
					case 1:
						UserInfo user = (UserInfo) msg.obj;
						postCallback.PostDataSucc(user);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				Object result = HttpOperations._post(mContext,
						WRIST_PORTRAIT_PATH, "HeadIcon", params, files);
				if (result instanceof ResultInfo) {
					msg.what = -1;
					msg.obj = result;
				} else {
					// Success carries no object, so the callback receives null.
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * 上传异常日志
	 * @param errorLog
	 * @param position
	 * @param size
	 * @param postCallback
	 */
	public void uploadErrLog(File errorLog,final int position,final int size,
			final PostDataCallback postCallback) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("Uid", loginUserId);
		final Map<String, File> files = new HashMap<String, File>();
		// The log is sent under the same "portrait" file field that the portrait upload uses.
		files.put("portrait", errorLog);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// When the last file of a batch finishes (e.g. size 3, position 2), the global
				// toast is re-enabled. This happens before the callback runs, and on success and
				// failure alike.
				if(position==size-1){
					mContext.ifShowGlobalToast(true);
				}
				if (postCallback != null) {
					switch (msg.what) {
					case -1:
						postCallback.PostDataError((ResultInfo) msg.obj);
						break;
					case 1:
						UserInfo user = (UserInfo) msg.obj;
						postCallback.PostDataSucc(user);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				Object result = HttpOperations._post(mContext,
						WRIST_EXCEPTION_PATH, "ErrCode", params, files);
				if (result instanceof ResultInfo) {
					msg.what = -1;
					msg.obj = result;
				} else {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	public void submitUserInformation(UserInformation userInfo,
			final PostDataCallback postCallback) {
		final Map<String, Object> params = new HashMap<String, Object>();
		Gson gson=new Gson();
		// The whole object goes to the server as a single JSON string parameter.
		params.put("AddUserInfo",gson.toJson(userInfo));
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (postCallback != null) {
					switch (msg.what) {
					case -1:
						postCallback.PostDataError((ResultInfo) msg.obj);
						break;
					case 1:
						UserInfo user = (UserInfo) msg.obj;
						postCallback.PostDataSucc(user);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				Object result = HttpOperations._post(mContext,
						WRIST_USER_PATH, "AddUserInfo", params, null);
				if (result instanceof ResultInfo) {
					msg.what = -1;
					msg.obj = result;
				} else {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	public void userFeedback(String contactWay,String message,
			final PostDataCallback postCallback) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("ContactWay",contactWay);
		params.put("Message", message);
		// params1 is appended to the URL query by _MakeURL, while params goes in the POST body.
		final Map<String, Object> params1 = new HashMap<String, Object>();
		params1.put("UId",loginUserId);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (postCallback != null) {
					switch (msg.what) {
					case -1:
						postCallback.PostDataError((ResultInfo) msg.obj);
						break;
					case 1:
						UserInfo user = (UserInfo) msg.obj;
						postCallback.PostDataSucc(user);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				Object result = HttpOperations._post(mContext,HttpOperations._MakeURL(WRIST_FEEDBACK_PATH,params1) ,
						"ClientFeedBack", params, null);
				if (result instanceof ResultInfo) {
					msg.what = -1;
					msg.obj = result;
				} else {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	public void getUserInformation(final PostDataCallback postCallback,final boolean isRefresh) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", loginUserId);

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (postCallback != null) {
					switch (msg.what) {
					case -1:
						postCallback.PostDataError((ResultInfo) msg.obj);
						break;
					case 1:
						UserInformation userInfo = (UserInformation) msg.obj;
						if (userInfo != null) {
							// The check matters for the cache path, where readObject can return
							// null.
							saveUserInfomation(userInfo);
						}
						postCallback.PostDataSucc((UserInformation) msg.obj);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				// One cache file per user, e.g. user 42 reads and writes "userInfomation_id_42".
				String key="userInfomation_id_"+loginUserId;
				// 无缓存或要求刷新时从服务器获取，否则读取本地缓存
				if(!isExistDataCache(key)||isRefresh){
				String newURL = HttpOperations._MakeURL(WRIST_USER_PATH, params);
				Object result = HttpOperations.http_get(mContext, newURL,
						"GetUserInfo");
				if (result instanceof ResultInfo) {
					msg.what = -1;
					msg.obj = result;
				} else {
					msg.what = 1;
					UserInformation userInfo = UserInformation.parse((String) result);
					// The fresh result is written to the cache on the worker thread; the handler
					// then copies its fields into AppConfig.
					userInfo.setCache(key);
					msg.obj = userInfo;
					saveObject(userInfo, key);
				}
				}else{
					// readObject returns null if the file cannot be deserialized; the message is
					// still sent with what 1, so the callback receives null.
					UserInformation userInfo = (UserInformation) readObject(key);
					msg.what = 1;
					msg.obj = userInfo;
				}
				handler.sendMessage(msg);
			}
		});

	}

	public void getTipInfo(final PostDataCallback postCallback,final String url) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", loginUserId);

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (postCallback != null) {
					switch (msg.what) {
					case -1:
						postCallback.PostDataError((ResultInfo) msg.obj);
						break;
					case 1:
						postCallback.PostDataSucc(msg.obj);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				// The caller picks the endpoint, e.g. WRIST_TIP_PATH or WRIST_TIP_SLEEP_PATH. Both
				// are sent with the "SportTips" action tag and parsed as TipsInfo.
				String newURL = HttpOperations._MakeURL(url, params);
				Object result = HttpOperations.http_get(mContext,
						newURL,
						"SportTips");
				if (result instanceof ResultInfo) {
					msg.what = -1;
					msg.obj = result;
				} else {
					msg.what = 1;
					msg.obj = TipsInfo.parse((String) result);
				}
				handler.sendMessage(msg);
			}
		});
	}

	public void getUpgradeInfo(final PostDataCallback postCallback) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("UId", loginUserId);
		// The installed app's versionCode is sent, presumably so the server can compare it with
		// its latest build; Type is fixed at 1.
		params.put("VersionCode", mContext.getPackageInfo().versionCode);
		params.put("Type", 1);

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (postCallback != null) {
					switch (msg.what) {
					case -1:
						postCallback.PostDataError((ResultInfo) msg.obj);
						break;
					case 1:
						postCallback.PostDataSucc(msg.obj);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				String newURL = HttpOperations._MakeURL(WRIST_UPGRADE_PATH, params);
				Object result = HttpOperations.http_get(mContext,
						newURL,
						"Upgrade");
				if (result instanceof ResultInfo) {
					msg.what = -1;
					msg.obj = result;
				} else {
					msg.what = 1;
					msg.obj = UpgradeData.parse((String) result);
				}
				handler.sendMessage(msg);
			}
		});
	}
	public void submitSportsHealthInformation(final PostDataCallback postCallback,
			List<SportInfo> mSportInfo) {
		final Map<String, Object> params = new HashMap<String, Object>();
		Gson gson = new Gson();
		params.put("UId", loginUserId);
		// The list is serialized as one JSON array string; the sleep upload below does the same
		// with its list.
		params.put("Sports", gson.toJson(mSportInfo));
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (postCallback != null) {
					switch (msg.what) {
					case -1:
						postCallback.PostDataError((ResultInfo) msg.obj);
						break;
					case 1:
						UserInfo user = (UserInfo) msg.obj;
						postCallback.PostDataSucc(user);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				Object result = HttpOperations._post(mContext,
						WRIST_USER_PATH, "uploadsports", params, null);
				if (result instanceof ResultInfo) {
					msg.what = -1;
					msg.obj = result;
				} else {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	public void submitSleepHealthInformation(final PostDataCallback postCallback,
			List<SleepInfo> mSleepInfo) {
		final Map<String, Object> params = new HashMap<String, Object>();
		Gson gson = new Gson();
		params.put("UId", loginUserId);
		params.put("Sleep", gson.toJson(mSleepInfo));
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (postCallback != null) {
					switch (msg.what) {
					case -1:
						postCallback.PostDataError((ResultInfo) msg.obj);
						break;
					case 1:
						UserInfo user = (UserInfo) msg.obj;
						postCallback.PostDataSucc(user);
						break;
					}
				}
			}
		};
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				Object result = HttpOperations._post(mContext,
						WRIST_USER_PATH, "uploadsleep", params, null);
				if (result instanceof ResultInfo) {
					msg.what = -1;
					msg.obj = result;
				} else {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	
	/**
	 * 判断缓存数据是否可读
	 * 
	 * @param cachefile
	 * @return
	 */
	private boolean isReadDataCache(String cachefile) {
		// True only if the file both exists and deserializes, unlike isExistDataCache, which
		// checks existence alone.
		return readObject(cachefile) != null;
	}

	/**
	 * 判断缓存是否存在
	 * 
	 * @param cachefile
	 * @return
	 */
	private boolean isExistDataCache(String cachefile) {
		boolean exist = false;
		// getFileStreamPath resolves the name inside the app's private files directory, the same
		// place openFileOutput and openFileInput use.
		File data = mContext.getFileStreamPath(cachefile);
		if (data.exists())
			exist = true;
		return exist;
	}

	/**
	 * 保存对象
	 * 
	 * @param ser
	 * @param file
	 */
	public boolean saveObject(Serializable ser, String file) {
		boolean result = false;
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing file of the same name, so each save overwrites
			// the previous cache.
			fos = mContext.openFileOutput(file, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			oos.flush();
			// Set only after writeObject and flush both succeed; any exception leaves the result
			// false.
			result=true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each stream is closed in its own try block, so a failure on one, including a null
			// stream when opening failed, does not skip closing the other.
			try {
				oos.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * 读取对象
	 * 
	 * @param file
	 * @return
	 */
	public Serializable readObject(String file) {
		// Checks existence first, so an absent cache returns null without opening anything.
		if (!isExistDataCache(file))
			return null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = mContext.openFileInput(file);
			ois = new ObjectInputStream(fis);
			return (Serializable) ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
			// 反序列化失败 - 删除缓存文件
			if (e instanceof InvalidClassException) {
				// InvalidClassException means the stored class no longer matches the current one.
				// Deleting the file makes the next getUserInformation miss the cache and fetch
				// from the server; other errors leave the file in place.
				File data = mContext.getFileStreamPath(file);
				data.delete();
			}
		} finally {
			try {
				// ois is null-checked, but fis is not; if openFileInput failed, the resulting
				// exception is swallowed by the empty catch.
				if (ois != null)
					ois.close();
				fis.close();
			} catch (Exception e) {
			}
		}
		// Reached on any read failure, which callers treat the same as no cache.
		return null;
	}
}
