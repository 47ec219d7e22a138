/*
 * Implemented by entries that can list their social network links.
 */
package de.teldatix.android.eyeguidecf.model;

import java.util.List;

public interface HasSocialLinks {
    public List<SocialLink> getSocialLinks();

}
