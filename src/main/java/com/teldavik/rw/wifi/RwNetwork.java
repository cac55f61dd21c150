/*
 * Describes one Wi-Fi network as public mutable fields and lets it be passed through an Android
 * Parcel. The fields cover status, security type, SSID and BSSID, PSK, WEP and EAP credentials,
 * and a hidden flag. writeToParcel writes the fields in a fixed order, with enums as their names
 * and the boolean as 1 or 0. The private Parcel constructor, reached through CREATOR, reads them
 * back in that same order.
 */
package com.teldavik.rw.wifi;

import android.os.Parcel;
import android.os.Parcelable;

public class RwNetwork implements Parcelable {
    public enum ConnectionStatus {None, AuthError, Connecting, Connected, Saved, Deleted}

    public enum EapMethod {PEAP, PWD, TLS, TTLS}

    public enum Phase2Method {None, GTC, MSCHAP, MSCHAPV2, PAP}

    public enum NetworkSecurity {None, PSK, WEP, EAP}

    public ConnectionStatus Status = ConnectionStatus.None;
    /**
     * Id and Priority start at -1 until they are assigned.
     */
    public int Id = -1;
    public int Priority = -1;
    public NetworkSecurity Security = NetworkSecurity.None;
    public int SignalLevel = 0;
    public String Nickname = "";
    public String Ssid = "";
    public String Bssid = "";
    public String Psk = "";
    public String WepKey = "";
    public int WepIndex = 0;
    public String AnonymousId = "";
    public String Identity = "";
    public String EnterprisePass = "";
    public EapMethod Eap = EapMethod.PEAP;
    public Phase2Method Phase2 = Phase2Method.None;
    public boolean IsHidden = false;

    public RwNetwork() {}

    /**
     * Must read fields in exactly the order writeToParcel writes them. Adding or moving a field on
     * only one side shifts every later value. Enum.valueOf throws if the string is not a constant
     * name of that enum.
     */
    private RwNetwork(Parcel p) {
        Status = ConnectionStatus.valueOf(p.readString());
        Id = p.readInt();
        Priority = p.readInt();
        Security = NetworkSecurity.valueOf(p.readString());
        SignalLevel = p.readInt();
        Nickname = p.readString();
        Ssid = p.readString();
        Bssid = p.readString();
        Psk = p.readString();
        WepKey = p.readString();
        WepIndex = p.readInt();
        AnonymousId = p.readString();
        Identity = p.readString();
        EnterprisePass = p.readString();
        Eap = EapMethod.valueOf(p.readString());
        Phase2 = Phase2Method.valueOf(p.readString());
        // Any int other than 1 reads back as false.
        IsHidden = p.readInt() == 1;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no special objects such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are written by name, not ordinal, so reordering constants is harmless. Renaming a
        // constant, however, makes valueOf fail for parcels written with the old name.
        dest.writeString(Status.name());
        dest.writeInt(Id);
        dest.writeInt(Priority);
        dest.writeString(Security.name());
        dest.writeInt(SignalLevel);
        dest.writeString(Nickname);
        dest.writeString(Ssid);
        dest.writeString(Bssid);
        dest.writeString(Psk);
        dest.writeString(WepKey);
        dest.writeInt(WepIndex);
        dest.writeString(AnonymousId);
        dest.writeString(Identity);
        dest.writeString(EnterprisePass);
        dest.writeString(Eap.name());
        dest.writeString(Phase2.name());
        dest.writeInt(IsHidden ? 1 : 0);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances. newArray only allocates an
     * array whose slots are all null.
     */
    public static final Creator<RwNetwork> CREATOR = new Creator<RwNetwork>() {
        @Override
        public RwNetwork createFromParcel(Parcel source) {
            return new RwNetwork(source);
        }

        @Override
        public RwNetwork[] newArray(int size) {
            return new RwNetwork[size];
        }
    };
}
