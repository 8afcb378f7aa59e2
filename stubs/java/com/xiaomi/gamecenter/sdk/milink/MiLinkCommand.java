package com.xiaomi.gamecenter.sdk.milink;

/**
 * Stand-in for the SDK's table of MiLink commands: the command for a URL is the system property
 * "milink.command." followed by that URL; a URL without one has no command.
 */
public class MiLinkCommand {

    public static String getCommand(String url) {
        return System.getProperty("milink.command." + url);
    }
}
