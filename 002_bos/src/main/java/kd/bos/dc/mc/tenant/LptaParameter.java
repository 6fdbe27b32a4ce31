package kd.bos.dc.mc.tenant;

import java.io.Serializable;

/**
 * The single sign-on (LPTA) settings of a tenant: its secret, the token expiration and whether the
 * token text is LMBCS encoded.
 */
public class LptaParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tenantId;
    private final String secret;
    private final String expiration;
    private final String isLMBCSEncode;

    public LptaParameter(String tenantId, String secret, String expiration, String isLMBCSEncode) {
        this.tenantId = tenantId;
        this.secret = secret;
        this.expiration = expiration;
        this.isLMBCSEncode = isLMBCSEncode;
    }
}
