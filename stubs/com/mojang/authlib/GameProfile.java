// Stand-in for authlib's GameProfile (not the real class).
package com.mojang.authlib;

public class GameProfile {
}
