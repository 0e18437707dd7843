/*
 * Orders ComPort objects by the number in their names, placing nulls last.
 */
package dorneza.com_port;

import java.util.Comparator;

public class ComPortComparator implements Comparator<ComPort>{

    @Override
    public int compare(ComPort comPort1, ComPort comPort2) {
        if (comPort1 == null && comPort2 == null) return 0;
        // Nulls sort after any real port.
        if (comPort1 == null) return 1;
        if (comPort2 == null) return -1;

        String comPort1Name = comPort1.getName();
        String comPort2Name = comPort2.getName();

        // Every run of non-digits is removed, so "COM10" gives "10" and "COM9" gives "9", and COM9
        // sorts before COM10.
        String comPort1NumberText = comPort1Name.replaceAll("[\\D]+", "");
        String comPort2NumberText = comPort2Name.replaceAll("[\\D]+", "");
        try {
            int comPort1Number = Integer.parseInt(comPort1NumberText);
            int comPort2Number = Integer.parseInt(comPort2NumberText);
            return Integer.compare(comPort1Number, comPort2Number);
        }
        catch (Exception ex){
            return comPort1NumberText.compareTo(comPort2NumberText);
        }
    }
}
