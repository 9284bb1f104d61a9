/*
 * Parses an upgrade-check JSON response into the latest version, download address, mandatory flag,
 * change notes and a list of per-data update entries. fillFromJSONObject reads each key with the
 * throwing getters, builds an UpgradeInfo for every element of "update_datas", and records success
 * or failure in valueStatus. A missing or mistyped key stops parsing at that point, leaving the
 * fields read before it assigned and valueStatus set to incorrect.
 */
package com.taobao.mobile.taoaddictive.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述更新信息的实体
 */
public class Upgrade extends AbsEntity {

	/**
	 * 最新版本号
	 */
	private String latestVersion;
	/**
	 * 下载地址
	 */
	private String downloadUrl;
	/**
	 * 是否强制升级
	 */
	private int mandatory;
	/**
	 * 版本更新描述
	 */
	private String changes;
	/**
	 * 
	 * 关于更新数据版本信息，是一个数组，
	 * 
	 * 数据支持增、删、改的操作，是否需要更新再APP端控制
	 */
	private List<UpgradeInfo> datas;

	@Override
	public void fillFromJSONObject(JSONObject jsono) {
		try {
			latestVersion = jsono.getString("current_version");
			downloadUrl = jsono.getString("download_url");
			mandatory = jsono.getInt("mandatory");
			changes = jsono.getString("changes");
			JSONArray jsonArr = jsono.getJSONArray("update_datas");
			// An empty array leaves datas as it was, so getDatas can return null rather than an
			// empty list.
			if (jsonArr != null && jsonArr.length() > 0) {
				ArrayList<UpgradeInfo> infos = new ArrayList<UpgradeInfo>();
				infos.ensureCapacity(jsonArr.length());
				UpgradeInfo info = null;
				for (int i = 0; i < jsonArr.length(); i++) {
					info = new UpgradeInfo();
					// A bad key inside an element does not abort this loop, because UpgradeInfo
					// catches its own exception; that element is still added, marked incorrect.
					info.fillFromJSONObject(jsonArr.getJSONObject(i));
					infos.add(info);
				}
				datas = infos;
			}
			
			// Reached only when every key above parsed, since each getter throws JSONException on
			// a missing or mistyped value.
			valueStatus = ValueStatus.STATUS_CORRECT;
		} catch (JSONException e) {
			valueStatus = ValueStatus.STATUS_INCORRECT;
		}
	}
	
	public String getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public int getMandatory() {
		return mandatory;
	}

	public void setMandatory(int mandatory) {
		this.mandatory = mandatory;
	}

	public String getChanges() {
		return changes;
	}

	public void setChanges(String changes) {
		this.changes = changes;
	}

	public List<UpgradeInfo> getDatas() {
		return datas;
	}

	public void setDatas(List<UpgradeInfo> datas) {
		this.datas = datas;
	}

	/**
	 * 
	 * 描述数据更新信息的实体
	 * 
	 */
	class UpgradeInfo extends AbsEntity {

		/**
		 * 需要更新 数据名称（中文）
		 */
		public String type;
		/**
		 * 需要更新 数据名称（英文）
		 */
		public String description;
		/**
		 * 需要更新的数据总条数
		 */
		public int count;

		/**
		 * 是否需要更新： 0 不需要更新 1 需要更新
		 */
		public boolean upgrade;

		@Override
		public void fillFromJSONObject(JSONObject jsono) {
			try {
				// Any integer other than 1, including 0, maps to false.
				upgrade = jsono.getInt("upgrade_data") == 1 ? true : false;
				type = jsono.getString("data_update_type");
				description = jsono.getString("data_update_description");
				count = jsono.getInt("data_update_count");
				
				// Each entry carries its own status, so a list can mix correct and incorrect
				// entries while the parent Upgrade is correct.
				valueStatus = ValueStatus.STATUS_CORRECT;
			} catch (JSONException e) {
				valueStatus = ValueStatus.STATUS_INCORRECT;
			}
		}
	}
}
