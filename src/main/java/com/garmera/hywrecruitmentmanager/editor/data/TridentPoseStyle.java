/*
 * Maps each trident pose choice to a display label and an animation name.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

public enum TridentPoseStyle {
  PLAYER, DROWNED;
  public String label(){ return this==PLAYER ? "Player" : "Drowned"; }
  public String animation(){ return this==PLAYER ? "TRIDENT" : "DROWNED_TRIDENT"; }
}
