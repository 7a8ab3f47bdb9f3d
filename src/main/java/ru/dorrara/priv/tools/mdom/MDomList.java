/*
 * Holds a list of DCont items, filled from a DOM NodeList (each node wrapped as MDom) or from an
 * existing list, and iterates over them. It is its own Iterator, so every loop shares one cursor
 * that moves only forward until reset() puts it back before the first item.
 */
package ru.dorrara.priv.tools.mdom;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.NodeList;

import ru.dorrara.priv.tools.dcont.DCont;

public class MDomList implements Iterator<DCont>, Iterable<DCont> {

    /**
     * Index of the last item returned; -1 means none yet, so the next item is always at m_index +
     * 1.
     */
    protected int m_index = -1;
    protected ArrayList<DCont> m_list = new ArrayList<DCont>();

/************************************************************************************************/
/*                              Конструкторы                                                    */
/************************************************************************************************/

    /**
     * Конструктор "Пустого" листа
     */
    public MDomList() {

    }

    public MDomList(NodeList list) {
        int count = list.getLength();

        for (int i = 0; i < count; i++) {
            m_list.add(new MDom( list.item(i) ));
        }
    }

    public MDomList(ArrayList<DCont> list) {
        // The given list is kept as is, not copied, so later changes to it show through here; null
        // gives an empty list.
        m_list = list;
        if (m_list == null) {
            m_list = new ArrayList<DCont>();
        }
    }

    
/************************************************************************************************/
/*                              Интерфейс Iterator                                              */
/************************************************************************************************/

    @Override
    public boolean hasNext() {
        // With two items and m_index at 1, 2 < 2 is false, so iteration ends.
        return m_index + 1 < m_list.size();
    }

    @Override
    public DCont next() {
        DCont item = null;

        // Past the end, null is returned rather than an exception, and the cursor stays put.
        if (m_index + 1 < m_list.size()) {
            m_index++;
            item = m_list.get(m_index);
        }

        return item;
    }


    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public Iterator<DCont> iterator() {
        // Returns this object, so a second for-each without reset() sees no items.
        return this;
    }

/************************************************************************************************/
/*                              Методы                                                          */
/************************************************************************************************/
    
    /**
     * Возвращает первый элмент (DCont) листа<br/>
     * @return  
     */
    public DCont first(){
        // Ignores the cursor and does not move it.
        if (m_list!=null && m_list.size()>0) return m_list.get(0);
        return null;
    }


   /**
    * Возвращает "курсор" перемещения по листу на первый элемент
    */
    public void reset(){
        m_index = -1;
    }

}
