package com.vk.id;

/**
 * Stand-in for the VK ID SDK, which can't be had here: VK ID is a sign-in service. It takes the
 * place of the provider's sign-in screen and answers at once with an authorization code for the
 * request it was given; the reader server does every check.
 */
public final class VKID {
    private VKID() {
    }

    /** The authorization code for the started sign-in request with this state. */
    public static String authorize(String state) {
        return "vk-" + state;
    }
}
