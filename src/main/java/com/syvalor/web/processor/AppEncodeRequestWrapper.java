package com.syvalor.web.processor;

import com.syvalor.util.AppBizMsgException;
import com.syvalor.util.encode.DesEncode;
import com.syvalor.web.AbstractClientSession;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.servlet.http.HttpServletRequest;

/**
 * a impl of {@link EncodeRequestWrapper}
 * 
 * this is a special impl to decode the app request <br>
 * 1. a request without the salt parameter is considered encoded only if it is
 * a post method request <br>
 * 2. optionally checks the req serial number <br>
 * 
 */
public class AppEncodeRequestWrapper extends EncodeRequestWrapper {
	
	/**
	 * app salt key
	 */
	public static final String APP_SALT_KEY = "_APP_SALT_NO_";
	
	/**
	 * constructor with parameter
	 * @param origHttpRequest
	 */
	public AppEncodeRequestWrapper(HttpServletRequest origHttpRequest) {
		super(origHttpRequest);
	}

	protected boolean isEncodedRequst(HttpServletRequest request) {
		String appSaltNo = request.getParameter(APP_SALT_KEY);
		boolean encodeReq = (appSaltNo != null);
		if (!encodeReq && "POST".equals(request.getMethod())) {
			encodeReq = true;
		}
		return encodeReq;
	}

	protected boolean isCheckReqSerNo() {
		return true;
	}

	protected int getAllowReqSerNoRange() {
		return 2;
	}

	@Override
	protected void decodeReqeust() {
		boolean encodeReq = isEncodedRequst(origHttpRequest);
		if (encodeReq) {
			String appSaltNo = origHttpRequest.getParameter(APP_SALT_KEY);
			if (appSaltNo == null || appSaltNo.length() <= 0) {
				throw new AppBizMsgException("当前请求参数解析失败（校验值为空）！");
			}
			try {
				String salt = decodeValue(appSaltNo);
				int index = salt.indexOf('_');
				if (index <= 0) {
					throw new AppBizMsgException("当前请求参数解析失败（校验值格式1有误）！");
				}
				if (isCheckReqSerNo()) {
					int reqSerNo = 0;
					try {
						reqSerNo = Integer.parseInt(salt.substring(0, index));
					} catch (NumberFormatException e) {
						throw new AppBizMsgException("当前请求参数解析失败（校验值格式2有误）！", e);
					}
					AbstractClientSession cs = AbstractClientSession
							.getClientSession(origHttpRequest);
					int reqSerNoInSer = cs.getReqSerNo();
					if (reqSerNo > reqSerNoInSer) {
						cs.setReqSerNo(reqSerNo);
					} else {
						int allowReqSerNoRange = getAllowReqSerNoRange();
						if (allowReqSerNoRange <= 0 || reqSerNo + allowReqSerNoRange <= reqSerNoInSer) {
							throw new AppBizMsgException("当前提交的请求的版本太旧或过于频繁请刷新或稍候再试！");
						}
						long currTime = System.currentTimeMillis();
						if (Math.abs(currTime - cs.getReqDoTime()) >= 5000) {
							throw new AppBizMsgException("当前提交的请求的版本太旧或过于频繁请刷新或稍候再试！");
						}
					}
				}
			} catch (Exception e) {
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				throw new AppBizMsgException(
						"当前请求参数解析失败（校验值不能解析）！", e);
			}
			super.decodeReqeust();
		}
	}

	@Override
	protected String decodeValue(String value) {
		if (value.length() > 0) {
			AbstractClientSession cs = AbstractClientSession
					.getClientSession(origHttpRequest);
			ReqDesEncode desEncoder = (ReqDesEncode) cs.getReqDesEn();
			byte[] byteArr = null;
			if (desEncoder == null) {
				throw new AppBizMsgException("没有找到当前请求参数解析器");
			}
			try {
				byteArr = desEncoder.base64Decode(value);
				byteArr = desEncoder.decrypt(byteArr, origHttpRequest);
				return new String(byteArr, "UTF-8");
			} catch (Exception e) {
				String msg = "当前请求参数解析失败!";
				throw new AppBizMsgException(msg, e);
			}
		}
		return value;
	}

	/**
	 * {@link DesEncode} impl
	 * 
	 * decode request
	 * 
	 */
	public static class ReqDesEncode extends DesEncode {

		private static final long serialVersionUID = 1L;

		/**
		 * constructor <br>
		 * use the <code>DES/CBC/PKCS5Padding</code> encode method
		 */
		public ReqDesEncode() {
			getCipherInstParam = "DES/CBC/PKCS5Padding";
		}

		/**
		 * get key
		 * 
		 * @return key
		 */
		public byte[] getKey() {
			return key.getEncoded();
		}

		/**
		 * encrpt by request to get the <code>ReqEncodeIv</code>
		 * 
		 * @param byteArr
		 *            byte array to encode
		 * @param request
		 *            http request
		 * @return encoded byte array
		 */
		public byte[] encrypt(byte[] byteArr, HttpServletRequest request) {
			try {
				Cipher cipher = Cipher.getInstance(getCipherInstParam);
				AbstractClientSession cs = AbstractClientSession
						.getClientSession(request);
				byte[] iv = hexStrToByteArr(cs.getReqEncodeIv());
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
				return cipher.doFinal(byteArr);
			} catch (Exception e) {
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				throw new RuntimeException("DES加密出错：" + e.getMessage(), e);
			}
		}

		/**
		 * decrypt by request to get the <code>ReqEncodeIv</code>
		 * 
		 * @param byteArr
		 *            byte array to decode
		 * @param request
		 *            http request
		 * @return decrypted byte array
		 */
		public byte[] decrypt(byte[] byteArr, HttpServletRequest request) {
			try {
				Cipher cipher = Cipher.getInstance(getCipherInstParam);
				AbstractClientSession cs = AbstractClientSession
						.getClientSession(request);
				byte[] iv = hexStrToByteArr(cs.getReqEncodeIv());
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
				return cipher.doFinal(byteArr);
			} catch (Exception e) {
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				throw new RuntimeException("DES解密出错：" + e.getMessage(), e);
			}
		}

	}

}
