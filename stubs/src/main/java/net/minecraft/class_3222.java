// Stand-in for Minecraft's server-side player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_3222 {
    private final GameProfile profile;
    private final String ip;

    public class_3222(GameProfile profile, String ip) {
        this.profile = profile;
        this.ip = ip;
    }

    /** The player's UUID as text. */
    public String method_5845() {
        return profile.getId().toString();
    }

    /** The player's profile. */
    public GameProfile method_7334() {
        return profile;
    }

    /** The player's IP address as text. */
    public String method_14209() {
        return ip;
    }
}
