package com.meltatra.im.client.swing.models;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JList;

/**
 * List model over a Vector held by reference: callers edit the Vector and then call changed().
 */
public class iIMListModel extends AbstractListModel {
	private JList list;
	private Vector data;

	public iIMListModel(JList list, Vector data) {
		this.list = list;
		this.data = (data != null) ? data : new Vector();
	}

	public int getSize() {
		return data.size();
	}

	public Object getElementAt(int n) {
		return (n < data.size()) ? data.elementAt(n) : null;
	}

	public void changed() {
		fireContentsChanged(list, 0, Math.max(0, data.size() - 1));
	}

	/**
	 * Replaces the data, again by reference.
	 */
	public void changed(Vector v) {
		int old = data.size();
		data = (v != null) ? v : new Vector();
		if (old > data.size())
			fireIntervalRemoved(list, data.size(), old - 1);
		changed();
	}
}
