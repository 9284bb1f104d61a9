/*
 * Wraps an AuctionsPoi as a map PoiItem so an overlay can place it at the POI's geo point while
 * keeping the full record reachable through getAuctionsPoi.
 */
package com.taobao.mobile.taoaddictive.entity.map;

import com.amap.mapapi.core.PoiItem;
import com.taobao.mobile.taoaddictive.entity.AuctionsPoi;

/**
 * The custom {@link PoiItem} with {@link AuctionsPoi} stored for 
 * detail info
 * 
 */
public class AuctionsPoiItem extends PoiItem {
	
	private AuctionsPoi mAuctionsPoi;
	
	public AuctionsPoiItem(AuctionsPoi aucPoi) {
		// The POI id is used as both item id and title, with the snippet as item snippet; a null
		// aucPoi throws here, which createFromAuctionsPoi avoids by returning null.
		super(aucPoi.getId(), aucPoi.getGeoPoint(), aucPoi.getId(), aucPoi.snippet);
		mAuctionsPoi = aucPoi;
	}
	
	public static AuctionsPoiItem createFromAuctionsPoi(AuctionsPoi aucPoi) {
	    return aucPoi == null ? null : new AuctionsPoiItem(aucPoi);
	}
	
	public AuctionsPoi getAuctionsPoi() {
		return mAuctionsPoi;
	}
	
	public void setAuctionsPoi(AuctionsPoi aucPoi) {
		mAuctionsPoi = aucPoi;
	}
}
