/*
 * Gson target for socket connection settings: a port, the system ids, a token and client options
 * left untyped.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.annotations.SerializedName;

public class SocketParams {

    @SerializedName("port")
    private int port;

    @SerializedName("systemId")
    private int[] systemId;

    @SerializedName("token")
    private String token;

    @SerializedName("clientOptions")
    private Object clientOptions;

    public Object getOptions() {
        return this.clientOptions;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * The JSON key is systemId but it holds an array, returned as it was parsed; a missing key
     * gives null.
     */
    public int[] getSystemIds() {
        return this.systemId;
    }

    public String getToken() {
        return this.token;
    }
}
