/*
 * Holds one city record as plain fields with getters and setters and no validation, and uses the
 * display name as its string form.
 */
package com.taobao.mobile.taoaddictive.dataobject;

public class CityInfo {
    private long cityId;
    private String spellFullName;
    private String spellShortName;
    private String showName;
    /**
     * Reached through getAreaCode and setAreaCode despite the capitalised field name.
     */
    private int AreaCode;
    private int posx;
    private int posy;
    /**
     * Kept as text exactly as read; CityInfoDao turns a null or empty column into "".
     */
    private String updatetime;
    /**
     * Filled from the hotcity column, where a value above zero puts the city on the hot list and
     * smaller values sort first.
     */
    private int hotCity;

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public String getSpellFullName() {
        return spellFullName;
    }

    public void setSpellFullName(String spellFullName) {
        this.spellFullName = spellFullName;
    }

    public String getSpellShortName() {
        return spellShortName;
    }

    public void setSpellShortName(String spellShortName) {
        this.spellShortName = spellShortName;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public int getAreaCode() {
        return AreaCode;
    }

    public void setAreaCode(int areaCode) {
        AreaCode = areaCode;
    }

    public int getPosx() {
        return posx;
    }

    public void setPosx(int posx) {
        this.posx = posx;
    }

    public int getPosy() {
        return posy;
    }

    public void setPosy(int posy) {
        this.posy = posy;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public int getHotCity() {
        return hotCity;
    }

    public void setHotCity(int hotCity) {
        this.hotCity = hotCity;
    }

    @Override
    public String toString() {
        return showName;
    }
}
