/*
 * Holds the objects of a room drag for data transfer. The first flavor returns them as a List view
 * of the array. The second joins their toString values with newlines, so rooms A and B give
 * "A\nB".
 */
package com.meltatra.im.client.swing.communicator;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Arrays;

/**
 * Carries dragged rooms: as a java.util.List of the Conference objects, or as their names.
 */
public class roomListTransferable implements Transferable
{
    private Object[] _rooms;
    private static final DataFlavor[] flavors = { DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor };

    public roomListTransferable(Object[] rooms) {
        // A null array becomes empty, so both flavors still work and the string flavor returns "".
        _rooms = (rooms != null) ? rooms : new Object[0];
    }

    public DataFlavor[] getTransferDataFlavors() {
        // A copy is returned so callers cannot change the shared static array.
        return flavors.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(flavors[0]) || flavor.equals(flavors[1]);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (flavor.equals(flavors[0]))
            return Arrays.asList(_rooms);
        if (flavor.equals(flavors[1])) {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < _rooms.length; i++)
                b.append(i == 0 ? "" : "\n").append(_rooms[i]);
            return b.toString();
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
