// Stand-in for Mojang's logging's LogUtils (not the real class).
package com.mojang.logging;

public class LogUtils {
}
