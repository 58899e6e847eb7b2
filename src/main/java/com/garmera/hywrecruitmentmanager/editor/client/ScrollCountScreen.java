/*
 * Lets the player edit the scroll summon count in a numeric box seeded from
 * ScrollCountClient.count(). Apply or Enter parses the text, rejects values outside 1 to 256,
 * sends the number through ScrollCountNetwork and closes. Edits go through DraftUndo so Undo can
 * restore earlier text.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.network.ScrollCountNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class ScrollCountScreen extends Screen {
    /**
     * Holds the draft text; init copies it into the box, so it survives widget rebuilds.
     */
    private EditBox count; private String value=Integer.toString(ScrollCountClient.count());
    private final DraftUndo undo=new DraftUndo("value");
    public ScrollCountScreen(){super(Component.m_237113_("Scroll summon count"));}
    @Override protected void m_7856_(){
        undo.observe(this);
        int x=f_96543_/2-90,y=f_96544_/2-25; count=new EditBox(f_96547_,x,y,180,20,Component.m_237113_("Count"));
        // Three characters and the digit filter allow only 0 to 999 or empty text; the range check
        // happens in apply, and every change is recorded through undo.edit.
        count.m_94199_(3); count.m_94153_(s->s.isEmpty()||s.chars().allMatch(Character::isDigit)); count.m_94144_(value); count.m_94151_(v->undo.edit(this,()->value=v)); m_142416_(count); m_264313_(count);
        // Reset sets the text through the box, so the responder records it as an undoable edit.
        m_142416_(Button.m_253074_(Component.m_237113_("Reset"),b->count.m_94144_("1")).m_252987_(x,y+60,85,20).m_253136_());
        // A rebuild after a successful undo makes the box show the restored draft value.
        m_142416_(Button.m_253074_(Component.m_237113_("Undo"),b->{if(undo.undo(this))m_232761_();}).m_252987_(x+95,y+60,85,20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Apply"),b->apply()).m_252987_(x,y+30,85,20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"),b->m_7379_()).m_252987_(x+95,y+30,85,20).m_253136_());
    }
    /**
     * Empty, "0" or "500" return false and keep the screen open; only a valid number is sent
     * before closing.
     */
    public boolean apply(){try{int n=Integer.parseInt(count.m_94155_()); if(n<1||n>256)return false; ScrollCountNetwork.update(n); m_7379_(); return true;}catch(NumberFormatException ignored){return false;}}
    /**
     * The Undo button is found by its label each tick and enabled only while undo has something to
     * restore.
     */
    @Override public void m_86600_(){count.m_94120_(); for(var w:m_6702_()) if(w instanceof Button b&&b.m_6035_().getString().equals("Undo"))b.f_93623_=undo.available();}
    /**
     * Both Enter keys try to apply and consume the key even when the value is rejected.
     */
    @Override public boolean m_7933_(int k,int s,int m){if(k==GLFW.GLFW_KEY_ENTER||k==GLFW.GLFW_KEY_KP_ENTER){apply();return true;}return super.m_7933_(k,s,m);}
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float t){m_280273_(g);g.m_280653_(f_96547_,f_96539_,f_96543_/2,f_96544_/2-58,0xFFFFFF);g.m_280137_(f_96547_,"1–256 per use · default 1",f_96543_/2,f_96544_/2+66,0xC0C0C0);super.m_88315_(g,mx,my,t);}
    @Override public boolean m_7043_(){return false;}
}
