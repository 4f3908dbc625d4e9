/*
 * Holds the two fields of a sign-in server reply in a plain bean, so a JSON reply can be read into
 * it through the setters.
 */
package kd.bos.eye.api.sso.cosmiceye;

/**
 * A reply of the cosmiceye sign-in server; errcode 0 means success.
 */
public class CosmiceyeResponse {
    /**
     * A reply that carries no errcode leaves this at the int default 0, which reads the same as
     * success.
     */
    private int errcode;
    private String errmsg;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
