/*
 * Lets the player pick one of an offer's payment options, see each required item with how many
 * they carry, and ask the server to recruit. Paging arrows, a drag scroll bar and the mouse wheel
 * change the chosen option and the visible row window. Pressing Recruit sends the join request and
 * locks the controls until feedback arrives; the layout is recomputed from the screen size on
 * every call.
 */
package com.garmera.hywrecruitmentmanager.natural.client;

import com.garmera.hywrecruitmentmanager.editor.client.DragScrollBar;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.natural.NaturalNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class NaturalJoinScreen extends Screen {
    private final Screen parent;
    private final NaturalNetwork.Offer offer;
    /**
     * Index into offer.costs() of the payment option shown.
     */
    private int option;
    /**
     * Index of the first visible item row, kept between 0 and total() minus shown().
     */
    private int offset;
    /**
     * True from pressing Recruit until feedback, which disables the paging and Recruit buttons.
     */
    private boolean pending;
    public String message = "";

    public NaturalJoinScreen(Screen parent, NaturalNetwork.Offer offer) {
        super(Component.m_237113_("Recruit unit"));
        while (parent instanceof NaturalJoinScreen previous) parent = previous.parent;
        this.parent = parent;
        this.offer = offer;
    }

    public boolean sameOffer(NaturalNetwork.Offer next) { return offer.entity().equals(next.entity()); }
    /**
     * A join acknowledgement matches when its id equals the low 64 bits of the offered entity's
     * UUID.
     */
    public boolean acknowledges(long transactionId) {
        return offer.entity().getLeastSignificantBits() == transactionId;
    }
    public void feedback(String text) {
        message = text;
        pending = false;
        // Rebuilds the widgets so buttons re-enable now that pending is cleared.
        m_232761_();
    }

    /**
     * The panel is clamped between 180 and 480 wide and 190 and 360 high, keeping 12 pixels of
     * margin when possible; a 300-wide screen gives a 276-wide panel.
     */
    private int panelWidth() { return Math.min(480, Math.max(180, f_96543_ - 24)); }
    private int panelHeight() { return Math.min(360, Math.max(190, f_96544_ - 24)); }
    private int left() { return (f_96543_ - panelWidth()) / 2; }
    private int top() { return (f_96544_ - panelHeight()) / 2; }
    private int listTop() { return top() + 104; }
    private int footer() { return top() + panelHeight() - 72; }
    /**
     * Rows are 24 pixels tall in the space between list top and footer: a 360-high panel fits (360
     * - 176) / 24 = 7 rows, and a 190-high one still shows 1.
     */
    private int shown() { return Math.max(1, (footer() - listTop()) / 24); }
    private int total() { return offer.costs().get(option).items().size(); }
    /**
     * Example: 10 items with 7 shown allow offsets 0 to 3.
     */
    private void scroll(int next) { offset = Math.max(0, Math.min(Math.max(0, total() - shown()), next)); }
    private boolean creative() { return f_96541_.f_91074_ != null && f_96541_.f_91074_.m_150110_().f_35937_; }

    /**
     * Sums stack sizes across the inventory's main item list; the any_log id matches an item tag
     * instead of one registry id.
     */
    private int owned(String id) {
        if (f_96541_.f_91074_ == null) return 0;
        int count = 0;
        for (ItemStack stack : f_96541_.f_91074_.m_150109_().f_35974_) {
            if (id.equals("hundred_years_war:any_log")
                    ? stack.m_204117_(ItemTags.f_13182_)
                    : !stack.m_41619_() && id.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString()))
                count += stack.m_41613_();
        }
        return count;
    }

    /**
     * Unknown ids give an empty stack, which hides the icon and shows the raw id as the name.
     */
    private ItemStack icon(String id) {
        if (id.equals("hundred_years_war:any_log")) return Items.f_41837_.m_7968_();
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        return item == null ? ItemStack.f_41583_ : item.m_7968_();
    }

    @Override protected void m_7856_() {
        // Re-clamps the offset, since a resize can change how many rows fit.
        scroll(offset);
        int x = left(), y = top(), w = panelWidth();
        Button previous = m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> {
            // floorMod wraps backwards, so option 0 of 3 costs becomes 2.
            option = Math.floorMod(option - 1, offer.costs().size());
            offset = 0; message = ""; m_232761_();
        }).m_252987_(x + 14, y + 40, 24, 20).m_253136_());
        // Paging is disabled while waiting or when there is only one payment option.
        previous.f_93623_ = !pending && offer.costs().size() > 1;
        Button next = m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> {
            option = (option + 1) % offer.costs().size();
            offset = 0; message = ""; m_232761_();
        }).m_252987_(x + w - 38, y + 40, 24, 20).m_253136_());
        next.f_93623_ = !pending && offer.costs().size() > 1;
        m_142416_(new DragScrollBar(x + w - 16, listTop(), shown() * 24, this::total, this::shown,
                () -> offset, this::scroll));
        int buttonWidth = (w - 36) / 2;
        // Marks the request pending and rebuilds before sending, so the button cannot send twice.
        Button join = m_142416_(Button.m_253074_(Component.m_237113_(pending ? "Recruiting..." : "Recruit"), b -> {
            if (pending) return;
            pending = true; message = "Waiting for server..."; m_232761_();
            NaturalNetwork.join(offer.entity(), option);
        }).m_252987_(x + 14, footer() + 42, buttonWidth, 20).m_253136_());
        join.f_93623_ = !pending;
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
                .m_252987_(x + 22 + buttonWidth, footer() + 42, buttonWidth, 20).m_253136_());
    }

    /**
     * Closing returns to the parent screen found in the constructor.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    /**
     * The screen never pauses the game.
     */
    @Override public boolean m_7043_() { return false; }
    /**
     * Each wheel step moves one row; scroll keeps the offset in range.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double amount) {
        scroll(offset + (amount > 0 ? -1 : 1)); return true;
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int x = left(), y = top(), w = panelWidth();
        graphics.m_280509_(x, y, x + w, y + panelHeight(), 0xF0202730);
        graphics.m_280637_(x, y, w, panelHeight(), 0xFF697B89);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y + 10, 0xFFE5BC);
        graphics.m_280137_(f_96547_, f_96547_.m_92834_(offer.name(), w - 28), f_96543_ / 2, y + 24, 0xFFFFFF);
        CostOption cost = offer.costs().get(option);
        graphics.m_280137_(f_96547_, "Payment " + (option + 1) + " / " + offer.costs().size(), f_96543_ / 2, y + 46, 0xFFFFFF);
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(cost.name(), w - 28), x + 14, y + 70, 0xBDC9D4);
        graphics.m_280488_(f_96547_, "Required items", x + 14, y + 88, 0xFFFFFF);
        String header = "Have / Need";
        graphics.m_280488_(f_96547_, header, x + w - 28 - f_96547_.m_92895_(header), y + 88, 0xBDC9D4);

        ItemStack hovered = ItemStack.f_41583_;
        // Draws only the visible slice of the chosen option's items, alternating row shades by
        // absolute index.
        for (int visibleIndex = offset; visibleIndex < Math.min(total(), offset + shown()); visibleIndex++) {
            CostOption.ItemCost item = cost.items().get(visibleIndex);
            int rowY = listTop() + (visibleIndex - offset) * 24;
            graphics.m_280509_(x + 10, rowY - 1, x + w - 22, rowY + 21,
                    visibleIndex % 2 == 0 ? 0xFF29333E : 0xFF242D36);
            ItemStack stack = icon(item.itemId());
            if (!stack.m_41619_()) graphics.m_280480_(stack, x + 14, rowY + 2);
            String name = item.itemId().equals("hundred_years_war:any_log")
                    ? "Any log"
                    : stack.m_41619_()
                            ? item.itemId()
                            : stack.m_41786_().getString();
            // Creative players see no counts and every row shows as satisfied; otherwise a row
            // turns green once owned reaches the required count.
            String count = creative() ? "Creative" : owned(item.itemId()) + " / " + item.count();
            int right = x + w - 28 - f_96547_.m_92895_(count);
            // The name is trimmed to the space left of the count text, but never below 12 pixels.
            graphics.m_280488_(f_96547_, f_96547_.m_92834_(name, Math.max(12, right - x - 48)), x + 38, rowY + 6, 0xFFFFFF);
            graphics.m_280488_(f_96547_, count, right, rowY + 6,
                    creative() || owned(item.itemId()) >= item.count() ? 0x91DB98 : 0xFF9B8F);
            // The row under the mouse supplies the tooltip stack.
            if (mouseX >= x + 10 && mouseX < x + w - 22 && mouseY >= rowY && mouseY < rowY + 22) hovered = stack;
        }
        if (total() == 0) {
            // An empty item list reads as free only when no XP is required.
            graphics.m_280488_(f_96547_, offer.xp() == 0 ? "Free to recruit" : "No items required", x + 14, listTop() + 6, 0x91DB98);
        }

        int level = f_96541_.f_91074_ == null ? 0 : f_96541_.f_91074_.f_36078_;
        // The XP line turns red only for non-creative players with fewer levels than required.
        graphics.m_280488_(f_96547_, f_96547_.m_92834_("XP levels: " + offer.xp() + " required  |  " + level + " available", w - 28),
                x + 14, footer() + 4, !creative() && level < offer.xp() ? 0xFF9B8F : 0x91DB98);
        // The message is grey while waiting and red otherwise, since feedback usually reports a
        // problem.
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(message, w - 28), x + 14, footer() + 23,
                pending ? 0xBDC9D4 : 0xFF9B8F);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The tooltip is drawn after the widgets so it stays on top.
        if (!hovered.m_41619_()) graphics.m_280153_(f_96547_, hovered, mouseX, mouseY);
    }
}
