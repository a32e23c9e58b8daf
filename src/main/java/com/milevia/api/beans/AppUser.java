package com.milevia.api.beans;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobObject;

/**
 * The account: a row of the Bmob table "AppUser", cached locally as JSON. Plain VIP lasts while its
 * expiry lies in the future, which is checked each time it is read; super VIP does not expire.
 */
public class AppUser extends BmobObject {
    private String uid;
    private int diamonds;
    /** VIP expiry in ms since the epoch, 0 when the account never had VIP. */
    private long vipExpiredTime;
    private boolean superVIP;
    public boolean removeADFlag;
    public Set<String> payedBookIds = new HashSet<>();
    /** Time of the last local change; a merge keeps the diamonds of the newer copy. */
    private long updateTime;

    public static AppUser getDefaultDeviceUser() {
        AppUser user = new AppUser();
        user.uid = new BmobInstallation().getInstallationId();
        return user;
    }

    public String getUid() {
        return uid;
    }

    public int getDiamonds() {
        return diamonds;
    }

    public void setDiamonds(int diamonds) {
        this.diamonds = diamonds;
        touch();
    }

    public boolean isSuperVIP() {
        return superVIP;
    }

    public boolean isVIP() {
        return isSuperVIP() || vipExpiredTime > System.currentTimeMillis();
    }

    /** null for a super VIP or an account that never had VIP. */
    public Date getVIPExpiredDate() {
        return superVIP || vipExpiredTime == 0 ? null : new Date(vipExpiredTime);
    }

    /** Adds days to the VIP time left, counting from now when it has run out. */
    public void addVIPDays(int days) {
        long from = Math.max(System.currentTimeMillis(), vipExpiredTime);
        vipExpiredTime = from + days * 24L * 60 * 60 * 1000;
        touch();
    }

    public void setSuperVIP() {
        superVIP = true;
        touch();
    }

    public void touch() {
        updateTime = System.currentTimeMillis();
    }

    /**
     * Folds other into this copy: the later VIP expiry, either copy's super-VIP and no-ads flags,
     * both sets of paid books, and the diamonds of the copy changed last.
     */
    public void mergeFrom(AppUser other) {
        vipExpiredTime = Math.max(vipExpiredTime, other.vipExpiredTime);
        superVIP |= other.superVIP;
        removeADFlag |= other.removeADFlag;
        if (other.payedBookIds != null) {
            if (payedBookIds == null) {
                payedBookIds = new HashSet<>();
            }
            payedBookIds.addAll(other.payedBookIds);
        }
        if (other.updateTime > updateTime) {
            diamonds = other.diamonds;
            updateTime = other.updateTime;
        }
        if (uid == null) {
            uid = other.uid;
        }
        if (getObjectId() == null) {
            setObjectId(other.getObjectId());
        }
    }
}
