package de.dalrolia.aim.controller.master.tcontrol;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Date;
import java.util.List;

/**
 * A fixed periode: the grid base + k * periode seconds (k integer), counted on
 * wall-clock time of the default time zone, so that e.g. a daily grid keeps its
 * hour across a daylight-saving switch.
 * <ul>
 * <li>A grid point that falls into the hour skipped by a switch fires at the switch.</li>
 * <li>In the hour repeated by a switch, grid points fire again once a whole periode
 * has passed since the last grid point before the switch (a 5 minute grid goes on,
 * a daily grid does not fire twice).</li>
 * </ul>
 */
public class FixPeriode implements IPeriode {

	private final Date base;
	private final int periode;
	private final ZoneId zone;
	private final long baseWall;

	/**
	 * @param base first point of the grid (first valid instant of the time window)
	 * @param periode grid distance in seconds
	 */
	public FixPeriode(Date base, int periode) {
		if (base == null) {
			throw new IllegalArgumentException("no base date for the periode (time window is never valid)");
		}
		if (periode <= 0) {
			throw new IllegalArgumentException("periode must be positive: " + periode);
		}
		this.base = base;
		this.periode = periode;
		this.zone = ZoneId.systemDefault();
		this.baseWall = LocalDateTime.ofInstant(base.toInstant(), zone).toEpochSecond(ZoneOffset.UTC);
	}

	/**
	 * @return the periode in seconds
	 */
	public int getPeriode() {
		return periode;
	}

	/**
	 * @return the first grid point at or after requestDate, at second resolution
	 */
	@Override
	public Date calcNearestPeriode(Date requestDate) {
		ZoneRules rules = zone.getRules();
		Instant from = Instant.ofEpochSecond(Math.floorDiv(requestDate.getTime(), 1000L));
		while (true) {
			LocalDateTime wall = LocalDateTime.ofInstant(from, zone);
			ZoneOffset offset = rules.getOffset(from);
			ZoneOffsetTransition last = rules.previousTransition(from.plusSeconds(1)); // last switch at or before from
			if (last != null && last.isGap() && last.getInstant().equals(from)) {
				// grid points skipped by the switch fire at the switch
				wall = last.getDateTimeBefore();
			}
			else if (last != null && last.isOverlap() && wall.isBefore(last.getDateTimeBefore())) {
				// in the repeated wall time: a whole periode after the last grid point before the switch
				LocalDateTime lastWall = gridWall(last.getDateTimeBefore(), -1);
				Instant min = lastWall.toInstant(last.getOffsetBefore()).plusSeconds(periode);
				if (min.isAfter(from)) {
					from = min;
					continue;
				}
			}
			Instant nearest = resolve(rules, gridWall(wall, 0), offset);
			ZoneOffsetTransition next = rules.nextTransition(from);
			if (next == null || nearest.isBefore(next.getInstant())) {
				return Date.from(nearest);
			}
			from = next.getInstant(); // the wall clock switches before that grid point: go on from the switch
		}
	}

	/**
	 * @param wall a wall-clock time
	 * @param shift 0: the first grid point at or after wall, -1: the last grid point before wall
	 * @return the grid point as wall-clock time
	 */
	private LocalDateTime gridWall(LocalDateTime wall, int shift) {
		long diff = wall.toEpochSecond(ZoneOffset.UTC) - baseWall;
		long k = (shift == 0) ? -Math.floorDiv(-diff, (long) periode) : Math.floorDiv(diff - 1, (long) periode);
		return LocalDateTime.ofEpochSecond(baseWall + k * periode, 0, ZoneOffset.UTC);
	}

	/**
	 * @return the instant of a wall-clock time, taking offset if it is valid then; a wall
	 *         time skipped by a switch gives the instant of the switch
	 */
	private static Instant resolve(ZoneRules rules, LocalDateTime wall, ZoneOffset offset) {
		List<ZoneOffset> validOffsets = rules.getValidOffsets(wall);
		if (validOffsets.isEmpty()) {
			return rules.getTransition(wall).getInstant();
		}
		return wall.toInstant(validOffsets.contains(offset) ? offset : validOffsets.get(0));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "FixPeriode{base=" + base + ", periode=" + periode + "s}";
	}
}
