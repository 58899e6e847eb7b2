// Stand-in for the Hundred Years War mod's ClientRelationHelper (not the real class).
package ydmsama.hundred_years_war.client.utils;

public class ClientRelationHelper {
}
