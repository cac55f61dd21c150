parcelable android.os.Bundle;
parcelable android.content.Intent;
parcelable com.teldavik.rw.internal.telephony.interop.phone.ConnectionInterop;
parcelable com.teldavik.rw.internal.telephony.interop.cookie.PhoneCookie;
parcelable com.teldavik.rw.internal.telephony.interop.cookie.ConnectionCookie;
parcelable com.teldavik.rw.internal.telephony.interop.cookie.CallWaitingCookie;
interface com.teldavik.rw.internal.telephony.interop.proxy.IHandoverMonitor;
