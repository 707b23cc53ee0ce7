/*
 * Abstract node of a database metadata tree: subclasses load their children in populate, write
 * themselves in genXML and expose their children through iterator, while this class forwards child
 * events to the registered VisualInstance objects. The marked flag supports a mark-and-sweep pass
 * in which populate marks what the database still reports, clear resets the flags down the tree
 * and prune walks the unmarked part. refresh repopulates this node and then each child the
 * iterator yields.
 */
package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class Metadata implements Iterable<Metadata> {
  /**
   * Every childAdded, childChanged and childDeleted call is forwarded to each of these in the
   * order they were added; a node with none notifies nobody.
   */
  LinkedList<VisualInstance> visualInstances = new LinkedList<VisualInstance>();
  boolean marked;
  public boolean populating;

  public Metadata() {
  }

  public abstract void populate() throws SQLException;

  public abstract void populateAll() throws SQLException;

  public abstract String getName();

  public abstract void genXML(Tag xml);

  public abstract void delete();

  public void addVisualInstance(VisualInstance visualInstance) {
    visualInstances.add(visualInstance);
  }

  public void childAdded(Metadata child) {
    for (VisualInstance v : visualInstances) {
      v.childAdded(child);
    }
  }

  /**
   * Position is passed through unchanged; subclasses pass the list size taken just before
   * appending, so it is the new child's index.
   */
  public void childAdded(Metadata child, int position) {
    for (VisualInstance v : visualInstances) {
      v.childAdded(child, position);
    }
  }

  public void childChanged(Metadata child) {
    for (VisualInstance v : visualInstances) {
      v.childChanged(child);
    }
  }

  public void childDeleted(Metadata child) {
    for (VisualInstance v : visualInstances) {
      v.childDeleted(child);
    }
  }

  public boolean isActive() {
    return true;
  }

  /**
   * The default iterator has no child list, so hasNext is false at once and refresh, prune and
   * clear stop at any node that doesn't override this.
   */
  @Override
  public Iterator iterator() {
    return new MetadataIterator();
  }

  public class MetadataIterator implements Iterator<Metadata> {
    Iterator childIterator;

    public MetadataIterator() {

    }

    public MetadataIterator(LinkedList<?> children) {
      childIterator = children.iterator();
    }

    @Override
    public boolean hasNext() {
      if (childIterator == null) {
        return false;
      }
      return childIterator.hasNext();
    }

    @Override
    public Metadata next() {
      return (Metadata) childIterator.next();
    }

    @Override
    public void remove() {
      childIterator.remove();
    }
  }

  public void prune() {
    // Marked children are skipped; only unmarked ones are descended into.
    for (Metadata m : this) {
      if (m.marked) {
        continue;
      }
      m.prune();
    }
  }

  public void mark() {
    marked = true;
  }

  public void clear() {
    marked = false;
    for (Metadata m : this) {
      m.clear();
    }
  }

  /**
   * The populating flag stops re-entry on this node while it refreshes. It is cleared even when
   * populate throws, so a later refresh runs again.
   */
  public void refresh() throws SQLException {
    if (populating) {
      return;
    }
    populating = true;
    try {
      populate();
      for (Metadata m : this) {
        m.refresh();
      }
    } finally {
      populating = false;
    }
  }

  public String getEditText() throws SQLException {
    return null;
  }

  public boolean isNamed(String name) {
    return getName().equals(name);
  }

  public boolean isLeaf() {
    return false;
  }

  public boolean isBold() {
    return false;
  }
}
