/*
 * Serialized record of a stat value, its time stamp and the install it came from, plus shared
 * static state: one instance, and a comparator that sorts sources from its installId ahead of all
 * others. initialize creates both and release clears them, so the static fields are null before
 * initialize and after release.
 */
package com.peltedor.lr.player.stat;

import java.util.Comparator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class StatSource{

	@Serialize
	public int m_installId;
	
	@Serialize
	public long m_timeStamp;
	
	@Serialize
	public float m_statValue;

	public StatSource() {
		super();
	}

	public static StatSource instance;
	public static SourceComparator<StatSource> comparator;

	/**
	 * installId starts at 0 and is public; set it before sorting to choose which install sorts
	 * first.
	 */
	public static abstract class SourceComparator<T> implements Comparator<T> {
		public int installId = 0;
	}


	public static void initialize() {
		instance = new StatSource();

		// Raw anonymous subclass, so compare receives Objects and casts them. Other sources
		// compare equal, so a stable sort keeps their relative order.
		comparator = new SourceComparator() {

			// With installId 4: sources (4,9) give -1, (9,4) give 1, and (9,7) and (4,4) give 0.
			public int compareSources(StatSource first, StatSource second) {
				if (installId == first.m_installId) {
					return installId == second.m_installId ? 0 : -1;
				}else if (installId == second.m_installId) {
					return 1;
				}
				return 0;
			}

			@Override
			public int compare(Object first, Object second) {
				return compareSources((StatSource) first,(StatSource) second);
			}
		};

	}

	public static void release() {
		comparator = null;
		instance = null;
	}
	
	/**
	 * Equality rests on install id alone.
	 */
	@Override
	public boolean equals(Object o) {
		
		if (o == null || o.getClass() != StatSource.class) {
			return false;
		}
		
		StatSource other = (StatSource) o;
				
		return m_installId == other.m_installId;
	}


}
