/*
 * Pairs a social network with its value. The no-argument constructor gives INVALID with an empty
 * value. SocialNetwork maps one-letter codes to networks: toString returns the code and fromCode
 * looks one up, so fromCode("F") yields FACEBOOK.
 */
package de.teldatix.android.eyeguidecf.model;

import de.teldatix.android.eyeguidecf.util.AppUriBuilder;

public final class SocialLink {

    private SocialNetwork network;
    private String value;

    public SocialLink(SocialNetwork network, String value) {
        this.network = network;
        this.value = value;
    }

    /**
     * Delegates to AppUriBuilder, which reports whether the network's app is installed.
     */
    public boolean isValid() {
        return AppUriBuilder.isSocialAppInstalled(getNetwork());
    }

    public SocialNetwork getNetwork() {
        return network;
    }

    public String getValue() {
        return value;
    }

    public SocialLink() {
        this(SocialNetwork.INVALID, "");
    }

    public enum SocialNetwork {

        INVALID(""),
        BLOG("B"),
        FACEBOOK("F"),
        FLICKR("R"),
        TWITTER("T"),
        GOOGLEPLUS("G"),
        YOUTUBE("Y"),
        XING("X"),
        LINKEDIN("L"),
        PINTEREST("P"),
        INSTAGRAM("I"),
        KUNUNU("K"),
        VIMEO("V");


        private final String code;

        SocialNetwork(String code) {
            this.code = code;
        }

        /**
         * Case-sensitive linear scan over values(). Null, empty and unknown codes, including a
         * lowercase "f", all return INVALID.
         */
        public static SocialNetwork fromCode(String code) {
            if (code == null || code.isEmpty()) {
                return INVALID;
            }
            for (SocialNetwork socialNetwork : SocialNetwork.values()) {
                if (code.equals(socialNetwork.toString())) {
                    return socialNetwork;
                }
            }
            return INVALID;
        }

        /**
         * Returns the code rather than the name, so fromCode(x.toString()) gives back x for every
         * value; INVALID returns through the empty-code check.
         */
        @Override
        public String toString() {
            return this.code;
        }
    }
}
