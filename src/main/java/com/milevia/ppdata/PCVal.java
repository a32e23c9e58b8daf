/*
 * Holds the key strings for the purchase payload. ppk is the public key PayLoadUtil.payLoad
 * encrypts with, and pk is the private key PayLoadUtil.vertify decrypts with. getEPK returns a
 * character-substituted copy of a fixed literal.
 */
package com.milevia.ppdata;

public class PCVal {

    private static final String base64EncodedPublicKey = "#II[Ij@N[gkqhkiG9w0[@Q]F@@O(@Q8@#II[(gK(@Q]@hrmldbOfKF3v4kSVmkGKZKdHtxn21w0sGSFkx1wY)r8r6)Z71b@b]dYllsgkdHra))+kfT+*+R0vPasfNf5o10e4yKdlnhjp*sPmTTRY14t/gz2YIiOWdL+iVp#q[d38ryWqYgr[v(VpxgoVksRoN1km[(d+L(]cN39rV3y7hk3j2oYHN23tUpoN4]jUs7LxIp[]wUJzT/7))/GHzlH#[o]4yuL[NGPL*mHnmGPFIoec8jiTWqJtNHjl/+7YVzr5l5dictPhcV8@vw3p53zL/hstbZ#SIh+Ij6TyU(S(Yl)(q]#T)dHw8)8mIFL8k/KfuUQFKu##(K7gRl/s6*HQ8QI)@Q@[";
    /**
     * pk and ppk are handed to RSAUtils.decryptByPrivateKey and RSAUtils.encryptByPublicKey, so
     * they must form one matching key pair for a payload built by payLoad to pass vertify.
     */
    public static final String pk = "YOUR_RSA_PRIVATE_KEY";
    public static final String ppk = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCFZWZAngOhXPgG5EdXCoebukIrncBOOw654oo5i7CwFZnE9bD92HB4RsAMV7o3JTjma4+nsjMO+HOGK0LtHf9pwblCljdTi3Z3jLkl6YxXr+Ye1THL3S0G8l2kY3GYk1ZjHcrFCklN03BsFLfF5K/m4RAFsV+aOZtXc5BhcGx2OwIDAQAB";

    // restores the masked key by replacing the stand-in characters
    public static String getEPK() {
        // Each replaceAll takes a regex, which is why '*', '[', '(' and ')' are escaped. No
        // replacement letter is itself one of the replaced symbols, so the order of the seven
        // calls does not change the result.
        return "#II[Ij@N[gkqhkiG9w0[@Q]F@@O(@Q8@#II[(gK(@Q]@hrmldbOfKF3v4kSVmkGKZKdHtxn21w0sGSFkx1wY)r8r6)Z71b@b]dYllsgkdHra))+kfT+*+R0vPasfNf5o10e4yKdlnhjp*sPmTTRY14t/gz2YIiOWdL+iVp#q[d38ryWqYgr[v(VpxgoVksRoN1km[(d+L(]cN39rV3y7hk3j2oYHN23tUpoN4]jUs7LxIp[]wUJzT/7))/GHzlH#[o]4yuL[NGPL*mHnmGPFIoec8jiTWqJtNHjl/+7YVzr5l5dictPhcV8@vw3p53zL/hstbZ#SIh+Ij6TyU(S(Yl)(q]#T)dHw8)8mIFL8k/KfuUQFKu##(K7gRl/s6*HQ8QI)@Q@["
                .replaceAll("#", "M").replaceAll("@", "A").replaceAll("\\*", "X").replaceAll("\\[", "B")
                .replaceAll("]", "E").replaceAll("\\(", "C").replaceAll("\\)", "D");
    }
}
