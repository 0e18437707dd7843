/*
 * Records where the package start and end marker bytes sit in a byte sequence, keyed by their
 * index. update rebuilds the map from scratch for each new sequence, and getSortedEntry returns
 * the boundaries ordered by position, because HashMap iteration order is unspecified.
 */
package dorneza.csd;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PackageLimitMap extends HashMap<Integer, Byte> {
	/** сохраняются только байты-границы пакета (126 и 127) */
	@Override
	public Byte put(Integer k, Byte v) {
		// Any other value is ignored and null is returned, as if the key had been absent.
		if (v.byteValue() == CSDPacker.START_PACKAGE_BYTE || v.byteValue() == CSDPacker.END_PACKAGE_BYTE) {
			return super.put(k, v);
		}
		
		return null;
	}
	
	public void update(List<Byte> newData) {
		clear();
		int i = 0;
		for (Byte b : newData) {
			// i counts every element, so [x, START, y, END] yields {1: START, 3: END}.
			if (b == CSDPacker.START_PACKAGE_BYTE || b == CSDPacker.END_PACKAGE_BYTE) {
				this.put(i, b);
			}
			i++;
		}
	}


	/** вывод в консоль содержимое packageLimitsMap */
	public void printLimitMap() {
		System.out.println("packageLimitsMap");
		String limitsMap = this.entrySet().stream()
				.map(entryV -> entryV.getKey() + ": " + entryV.getValue().byteValue())
				.collect(Collectors.joining(",\t"));
		System.out.println(limitsMap);
	}

	/** @return упорядоченные по позиции данные о границах CSD пакетов */
	public List<Map.Entry<Integer, Byte>> getSortedEntry() {
		// Sorting by key restores the order in which the markers appear in the data.
		return this.entrySet().stream().sorted(Comparator.comparingInt(Map.Entry::getKey)).collect(Collectors.toList());
	}
}
