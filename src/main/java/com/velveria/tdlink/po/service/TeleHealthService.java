package com.velveria.tdlink.po.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.velveria.tdlink.po.R;
import com.velveria.tdlink.po.UploadRecordService;
import com.velveria.tdlink.po.constant.TDLinkEnum;
import com.velveria.tdlink.po.dao.MedicalRecordDao;
import com.velveria.tdlink.po.dao.TeleHealthSystemURLDao;
import com.velveria.tdlink.po.exception.UploadException;
import com.velveria.tdlink.po.fragment.UploadServiceFragment;
import com.velveria.tdlink.po.model.TeleHealthSystemUrl;
import com.velveria.tdlink.po.obj.UploadRecordObj;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends the records not yet uploaded to a telehealth system, one JSON POST per record.
 * <p>
 * Request body (AES/ECB/PKCS5Padding with the site's key and Base64 when the site row says
 * encryption): {"gatewayId", "gatewayType", "deviceId", "deviceType", "measureType",
 * "measureTime", "value1".."value5"}. Answer: HTTP 200 with {"result": an UploadStatusEnum code,
 * "dataSysId": the server's id of the record, only with Successful}.
 */
public class TeleHealthService {
	/** Device ids the server answered NoMappingAccount for during the last upload. */
	public List<String> mNoMappingAccountDevIds = new ArrayList<String>();
	private MedicalRecordDao mMedicalRecordDao;
	private TeleHealthSystemURLDao mTeleHealthSystemURLDao;

	public TeleHealthService(SQLiteDatabase db) {
		mMedicalRecordDao = new MedicalRecordDao(db);
		mTeleHealthSystemURLDao = new TeleHealthSystemURLDao(db);
	}

	/**
	 * All site rows, with their encryption flag and key.
	 */
	public List<TeleHealthSystemUrl> findTeleHealthUrlInfo() {
		return mTeleHealthSystemURLDao.findTeleHealthInfo();
	}

	/**
	 * UnknownURL for an empty TELEHEALTH_URL, InvalidURL for one the upload screen would reject.
	 */
	public TDLinkEnum.UploadParamErrorCode checkUploadParams(Map<String, Object> params) {
		// A missing key becomes the text "null", which is not empty, so it is judged by isValidURL
		// rather than reported as UnknownURL.
		String url = String.valueOf(params.get("TELEHEALTH_URL")).trim();
		if (TextUtils.isEmpty(url)) {
			return TDLinkEnum.UploadParamErrorCode.UnknownURL;
		}
		if (!UploadServiceFragment.isValidURL(url)) {
			return TDLinkEnum.UploadParamErrorCode.InvalidURL;
		}
		return TDLinkEnum.UploadParamErrorCode.NoError;
	}

	/**
	 * Each accepted record is marked uploaded with the server's data sys id. Devices answered
	 * NoMappingAccount are collected in mNoMappingAccountDevIds and end the upload with an
	 * UploadException carrying the no-mapping text; any other answer throws UploadException at once. A server that
	 * cannot be reached throws IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public void uploadMedicalRecordToTelHealthSystem(Map<String, Object> params, Handler handler, boolean isDemo,
			Context context) throws JSONException, GeneralSecurityException {
		// Cleared first so device ids from an earlier upload never reach this upload's
		// NoMappingAccount result.
		mNoMappingAccountDevIds.clear();
		List<Object[]> records = mMedicalRecordDao.findNotUploadedMedicalRecord(isDemo);
		// With nothing to send, only NO_RECORD_TO_UPLOAD goes out; the handler sees neither
		// UPLOADING nor UPLOAD_DONE.
		if (records.size() == 0) {
			handler.sendEmptyMessage(UploadRecordService.MESSAGE_STATE_NO_RECORD_TO_UPLOAD);
			return;
		}
		handler.sendEmptyMessage(UploadRecordService.MESSAGE_STATE_UPLOADING);

		String url = String.valueOf(params.get("TELEHEALTH_URL")).trim();
		// A custom URL matches no site row and is sent plain.
		byte[] key = null;
		// The params must hold a TELE_HEALTH_SYSTEM_URL list. The first encrypting row whose URL
		// equals the trimmed URL, ignoring case, supplies the key.
		for (TeleHealthSystemUrl site : (List<TeleHealthSystemUrl>) params.get("TELE_HEALTH_SYSTEM_URL")) {
			if (site.isEncryption() && site.getUrl().equalsIgnoreCase(url)) {
				key = site.getEncryptionKey();
				break;
			}
		}

		int uploaded = 0;
		// Each accepted record is written before the next is sent, so a later failure leaves the
		// earlier ones marked uploaded.
		for (Object[] record : records) {
			UploadRecordObj uploadRecord = toUploadRecord(record);
			JSONObject request = toJson(uploadRecord, params);
			String body = (key == null) ? request.toString() : encrypt(request.toString(), key);
			JSONObject answer = post(url, body, key != null, context);
			// optString gives an empty string, not an exception, when "result" is missing.
			String result = answer.optString("result");

			if (TDLinkEnum.UploadStatusEnum.Successful.getValue().equals(result)) {
				// getString throws JSONException when a Successful answer lacks dataSysId, which
				// ends the upload before this record is marked.
				mMedicalRecordDao.updateMedicalRecordRecStatus(uploadRecord.getMedicalRecordId(),
					answer.getString("dataSysId"));
				uploaded++;
				// Progress after each success: for example, the second of 5 records carries
				// UPLOAD_RECORD_SIZE 5 and UPLOAD_RECORDS 2.
				Message msg = handler.obtainMessage(UploadRecordService.MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE);
				Bundle data = new Bundle();
				data.putInt("UPLOAD_RECORD_SIZE", records.size());
				data.putInt("UPLOAD_RECORDS", uploaded);
				msg.setData(data);
				msg.sendToTarget();
			} else if (TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue().equals(result)) {
				// Each device id is listed once. Its records stay unmarked and the loop goes on
				// with the next record.
				if (!mNoMappingAccountDevIds.contains(uploadRecord.getDeviceId())) {
					mNoMappingAccountDevIds.add(uploadRecord.getDeviceId());
				}
			} else {
				// The HTTP exchange succeeded, so the status is HTTP_OK and the server's result
				// code is the detail.
				throw new UploadException(context.getString(R.string.upload_message_upload_fail),
					HttpURLConnection.HTTP_OK, result);
			}
		}

		// Raised only after every record was tried, so other devices' records still go up in the
		// same run.
		if (mNoMappingAccountDevIds.size() > 0) {
			throw new UploadException(context.getString(R.string.upload_message_no_mapping_result),
				HttpURLConnection.HTTP_OK, TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue());
		}
		// Sent only when every record was accepted.
		handler.sendEmptyMessage(UploadRecordService.MESSAGE_STATE_UPLOAD_DONE);
	}

	/**
	 * A row of MedicalRecordDao.findNotUploadedMedicalRecord: id, type, datetime, value_1..3,
	 * value_4, value_5, slot, device_type, device_id, ...
	 */
	private UploadRecordObj toUploadRecord(Object[] record) {
		UploadRecordObj uploadRecord = new UploadRecordObj();
		// The casts must match the row's column types; index 8, the slot, is not read.
		uploadRecord.setMedicalRecordId((Integer) record[0]);
		uploadRecord.setMeasureType((Integer) record[1]);
		uploadRecord.setMeasureTime((Long) record[2]);
		uploadRecord.setValue1(((Double) record[3]).floatValue());
		uploadRecord.setValue2(((Double) record[4]).floatValue());
		uploadRecord.setValue3(((Double) record[5]).floatValue());
		uploadRecord.setValue4((Integer) record[6]);
		uploadRecord.setValue5((Integer) record[7]);
		uploadRecord.setDeviceType((String) record[9]);
		uploadRecord.setDeviceId((String) record[10]);
		return uploadRecord;
	}

	private JSONObject toJson(UploadRecordObj uploadRecord, Map<String, Object> params) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("gatewayId", params.get("GATEWAY_ID"));
		json.put("gatewayType", params.get("GATEWAY_TYPE"));
		json.put("deviceId", uploadRecord.getDeviceId());
		json.put("deviceType", uploadRecord.getDeviceType());
		json.put("measureType", uploadRecord.getMeasureType());
		json.put("measureTime", uploadRecord.getMeasureTime());
		// value1..value3 travel as floats, narrowed from the stored doubles.
		json.put("value1", Float.valueOf(uploadRecord.getValue1()));
		json.put("value2", Float.valueOf(uploadRecord.getValue2()));
		json.put("value3", Float.valueOf(uploadRecord.getValue3()));
		json.put("value4", uploadRecord.getValue4());
		json.put("value5", uploadRecord.getValue5());
		return json;
	}

	/**
	 * AES/ECB/PKCS5Padding with the site's 128-bit key, then Base64 without line breaks.
	 */
	private String encrypt(String text, byte[] key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// A key of other than 16, 24 or 32 bytes makes init throw InvalidKeyException, a
		// GeneralSecurityException.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// NO_WRAP keeps the Base64 body on a single line.
		return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	/**
	 * POSTs the body and returns the JSON answer. A status other than 200 throws UploadException
	 * with that status; an I/O failure throws IllegalArgumentException (cannot connect).
	 */
	private JSONObject post(String url, String body, boolean isEncrypted, Context context) throws JSONException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", isEncrypted ? "text/plain; charset=utf-8"
					: "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();

			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new UploadException(context.getString(R.string.upload_message_upload_fail), status,
					String.valueOf(status));
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				answer.write(buffer, 0, n);
			}
			in.close();
			// A body that is not a JSON object throws JSONException to the caller.
			return new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			// IOException includes MalformedURLException from new URL, so a malformed address is
			// also reported as cannot connect.
			throw new IllegalArgumentException("cannot connect to " + url, e);
		} finally {
			// disconnect runs on every path, whether the method returns or throws.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
