// Stand-in for the Hundred Years War mod's ServerModConfig (not the real class).
package ydmsama.hundred_years_war.main.config;

public class ServerModConfig {
}
