/*
 * Holds one user's account details, plus a class-wide override string read from IMPUtil when the
 * class loads. Scalar fields use the instance monitor, the external-identity list uses its own
 * listLock, and the static override uses the shared static lock. ExternalIdentity pairs an
 * identity type with an external ID and a display name. It compares by type, and also by name when
 * both sides have one.
 */
package com.altarel.IMP.device;

import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a user's account details and the list of external identities.
 */

public class User {
    static final Object lock = new Object();
    private static String userOverride;
    private String userId;
    private AccountType accountType = AccountType.UNKNOWN;
    private String plan = "free";
    private int flags;
    private UserDevice device = UserDevice.None;
    private boolean verified = false;
    private int loginAttempts = 0;
    private List<ExternalIdentity> externalIdentities;
    private Object listLock = new Object();
    private String firstName = "";
    private String email = "";

    static {
        // Runs once at class load, so the override is set before any User is constructed.
        initFromDevice();
    }

    //  Constructor
    public User() {
        setAccountType(AccountType.UNKNOWN);
        externalIdentities = new ArrayList<>();
        device = UserDevice.None;
    }
    public synchronized String getUserId() {
        return userId;
    }

    public void addExternalIdentity(ExternalIdentity externalIdentity) {
        synchronized (listLock) {
            // Recreated if missing. Entries are appended without checking for duplicates.
            if (null == externalIdentities)
                externalIdentities = new ArrayList<>();
            externalIdentities.add(externalIdentity);
        }
    }

    public synchronized void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public synchronized void setDevice(UserDevice device) {
        this.device = device;
    }

    public synchronized void addFlags(int newFlags) {
        // Bitwise OR only adds bits: adding 1 and then 4 leaves 5, and nothing shown clears them.
        flags = flags | newFlags;
    }

    public static void setUserOverride(String userOverride) {
        synchronized (lock) {
            // "Automatic" in any letter case means no override and stores null. Any other value,
            // null included, is stored as given.
            User.userOverride = "Automatic".equalsIgnoreCase(userOverride) ? null : userOverride;
        }
    }

    private static void initFromDevice() {
        setUserOverride(IMPUtil.getHomeCountryOverride());
    }

    public enum UserDevice {
        Kddi, Facebook, Twitter, RealTimes, Google, Vodafone, Dropbox, Vivo, Verizon, None
    }

    public enum AccountType {
        NONE, UNKNOWN, FREE, PREMIUM, UNLIMITED, UNLIMITED_STORIES
    }

    public enum Status {active, deleted}

    public enum ExternaIdentityType {
        Facebook("FB"), Twitter("TW"), Kddi("KDDI"), Google("GG"), Dropbox("DBX"), Vodafone("VF"), Vivo("VV"), Verizon("SID_VERIZON");

        private String mTypeShort;

        ExternaIdentityType(String typeShort) {
            mTypeShort = typeShort;
        }
    }

    public static class ExternalIdentity {
        private String externalId;
        private ExternaIdentityType type;
        private String name = "";
        private Status status = Status.active;

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ExternaIdentityType getType() {
            return this.type;
        }

        public void setExternalId(String externalId) {
            this.externalId = externalId;
        }

        @Override
        public boolean equals(Object o) {
            if (null == o || !(o instanceof ExternalIdentity)) return false;
            // When both names are non-null, type and name must match; otherwise type alone
            // decides. A named and an unnamed Facebook identity are therefore equal.
            if (null != this.name && null != ((ExternalIdentity) o).getName())
                return type == ((ExternalIdentity) o).getType() && name.equals(((ExternalIdentity) o).getName());
            return type == ((ExternalIdentity) o).getType();
        }

        /**
         * Leaves the name as "" and the status as active. Only the constructor that takes a type
         * is public.
         */
        private ExternalIdentity() {

        }

        public ExternalIdentity(ExternaIdentityType type) {
            this();
            this.type = type;
        }


    }
}
