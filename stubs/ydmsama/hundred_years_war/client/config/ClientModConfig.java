// Stand-in for the Hundred Years War mod's ClientModConfig (not the real class).
package ydmsama.hundred_years_war.client.config;

public class ClientModConfig {
}
