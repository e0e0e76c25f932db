package np.sso.android.sdk.internal.core.common.oauth.client;

import android.os.Bundle;

import java.util.Map;

/**
 * The per-request values sent with the client's registration: service entity, device id, the
 * caller's options (extra authorize parameters under "3OC"), common parameters and the cid.
 */
public class RequestOptions {
    private String serviceEntity;
    private String deviceId;
    private Bundle options;
    private Map<String, String> commonParams;
    private String cid;

    public void setServiceEntity(String serviceEntity) {
        this.serviceEntity = serviceEntity;
    }

    public String getServiceEntity() {
        return serviceEntity;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setOptions(Bundle options) {
        this.options = options;
    }

    public Bundle getParameters() {
        return options == null ? null : options.getBundle("3OC");
    }

    public void setCommonParams(Map<String, String> commonParams) {
        this.commonParams = commonParams;
    }

    public Map<String, String> getCommonParams() {
        return commonParams;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    /**
     * True when the extra parameter key has the given value.
     */
    public boolean hasParameter(String key, String value) {
        Bundle parameters = getParameters();
        return parameters != null && value != null && value.equals(parameters.getString(key));
    }
}
