// Stand-in for Minecraft's AbstractSelectionList (not the real class): a scrolling column of equal-height entries; drawing does nothing.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractContainerEventHandler
        implements Renderable {
    protected final Minecraft f_93386_;
    protected final int f_93387_;
    /**
     * A plain list, so entries added straight through m_6702_ get no list back-reference;
     * Minecraft's list sets it on every add.
     */
    private final List<E> children = new ArrayList<>();
    protected int f_93388_;
    protected int f_93389_;
    protected int f_93390_;
    protected int f_93391_;
    protected int f_93393_;
    protected int f_93392_;
    private double scrollAmount;
    private E selected;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.f_93386_ = minecraft;
        this.f_93388_ = width;
        this.f_93389_ = height;
        this.f_93390_ = y0;
        this.f_93391_ = y1;
        this.f_93387_ = itemHeight;
        this.f_93393_ = 0;
        this.f_93392_ = width;
    }

    @Override
    public final List<E> m_6702_() {
        return children;
    }

    protected void m_93516_() {
        children.clear();
        selected = null;
    }

    protected int m_7085_(E entry) {
        children.add(entry);
        entry.list = this;
        return children.size() - 1;
    }

    protected boolean m_93502_(E entry) {
        boolean removed = children.remove(entry);
        if (removed && entry == selected) {
            selected = null;
        }
        return removed;
    }

    public E m_93511_() {
        return selected;
    }

    public void m_6987_(E entry) {
        this.selected = entry;
    }

    protected int m_5773_() {
        return children.size();
    }

    public int m_5759_() {
        return 220;
    }

    public int m_5747_() {
        return f_93393_ + f_93388_ / 2 - m_5759_() / 2 + 2;
    }

    /**
     * No header height is added here, unlike Minecraft, so row 0 sits 4 pixels below f_93390_
     * before scrolling.
     */
    protected int m_7610_(int index) {
        return f_93390_ + 4 - (int) scrollAmount + index * f_93387_;
    }

    protected int m_5756_() {
        return f_93388_ / 2 + 124;
    }

    public double m_93517_() {
        return scrollAmount;
    }

    public void m_93410_(double amount) {
        scrollAmount = Math.max(0, Math.min(amount, m_93518_()));
    }

    public int m_93518_() {
        return Math.max(0, children.size() * f_93387_ + 4 - (f_93391_ - f_93390_ - 4));
    }

    /** The entry under x, y, or null between or outside rows. */
    protected final E m_93412_(double x, double y) {
        int half = m_5759_() / 2;
        int center = f_93393_ + f_93388_ / 2;
        if (x < center - half || x > center + half || x >= m_5756_() || y < f_93390_ || y > f_93391_) {
            return null;
        }
        int offset = (int) Math.floor(y - f_93390_) + (int) scrollAmount - 4;
        int index = offset / f_93387_;
        return offset >= 0 && index < children.size() ? children.get(index) : null;
    }

    @Override
    public boolean m_5953_(double x, double y) {
        return y >= f_93390_ && y <= f_93391_ && x >= f_93393_ && x <= f_93392_;
    }

    /**
     * Unlike Minecraft, this stub neither checks the button nor starts dragging the scrollbar;
     * only an entry under the pointer can take the click.
     */
    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (!m_5953_(x, y)) {
            return false;
        }
        E entry = m_93412_(x, y);
        if (entry != null && entry.m_6375_(x, y, button)) {
            m_7522_(entry);
            m_7897_(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        m_93410_(scrollAmount - delta * f_93387_ / 2.0);
        return true;
    }

    /**
     * Draws only visible entries; Minecraft also draws a background and scrollbar and clips rows
     * to the list area.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < children.size(); i++) {
            int top = m_7610_(i);
            if (top + f_93387_ >= f_93390_ && top <= f_93391_) {
                E entry = children.get(i);
                entry.m_6311_(graphics, i, top, m_5747_(), m_5759_(), f_93387_ - 4, mouseX, mouseY,
                        entry == m_93412_(mouseX, mouseY), partialTick);
            }
        }
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        AbstractSelectionList<E> list;

        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick);

        @Override
        public boolean m_5953_(double x, double y) {
            return list != null && list.m_93412_(x, y) == this;
        }

        @Override
        public void m_93692_(boolean focused) {
        }

        @Override
        public boolean m_93696_() {
            return list != null && list.m_7222_() == this;
        }
    }
}
