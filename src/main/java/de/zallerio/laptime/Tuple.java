package de.zallerio.laptime;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

// ein Punkt im 2 Dimensionalen Raum
public class Tuple implements Comparable {

    /**
     * Coordinates are kept to five decimal places.
     */
    public static final double INVROUND = 100000.0; // Faktor für Rundung

    private double x = 0;

    private double y = 0;

    public Tuple() {
        this.x = 0;
        this.y = 0;
    }

    public Tuple(double x, double y) {
        this.set(x, y);
    }

    public double round(double v) {
        // This truncates toward zero and does not round. 1.234569 gives 1.23456, and -1.234569
        // gives -1.23456. It cuts the decimal digits of v, so 1.00001 stays 1.00001.
        return new BigDecimal(Double.toString(v)).setScale(5, RoundingMode.DOWN).doubleValue();
    }

    public final void set(final double x, final double y) {
        this.setX(x);
        this.setY(y);
    }

    public double getX() {
        return this.x;
    }

    /**
     * Returns the previous value.
     */
    public double setX(final double x) {
        final double oldX = this.x;
        this.x = this.round(x);
        return oldX;
    }

    public double getY() {
        return this.y;
    }

    public double setY(final double y) {
        final double oldY = this.y;
        this.y = this.round(y);
        return oldY;
    }

    @Override
    public String toString() {
        DecimalFormat df = new DecimalFormat("000.00000");
        return df.format(this.x) + ":" + df.format(this.y);
    }

    /**
     * Punkt ist gleich, wenn die Koordinaten x und y beide gleich sind !
     *
     * @param t
     *            Object Typ Tuple
     */
    @Override
    public boolean equals(Object t) {
        boolean isEqual = false;
        if (t != null) {
            if (t.getClass() == Tuple.class) {
                Tuple tt = (Tuple) t;
                // This is an exact comparison, which is reliable because both values were
                // truncated the same way on set. Objects of any other class fall back to
                // Object.equals.
                isEqual = tt.x == this.x && tt.y == this.y;
            } else {
                isEqual = super.equals(t);
            }
        }
        return isEqual;
    }

    /**
     * Hash-Code aus x und y mit Startwert 7 und Faktor 37
     *
     * @return int
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // For (0, 0) both double hashes are 0, so the result is 37 * (37 * 7) = 9583.
        hash = 37 * hash + Double.valueOf(this.x).hashCode();
        hash = 37 * hash + Double.valueOf(this.y).hashCode();
        return hash;
    }

    @Override
    /**
     * Rückgabe -1, wenn der Vergleichspunkt links unter diesem Punkt liegt
     */
    public int compareTo(Object t) {
        // Null sorts as -1. The result is -1 when t lies at or left of and below this point, and 1
        // when t lies right of and above it. Otherwise the smaller coordinate sum decides, and
        // with equal sums the smaller x. For this (1, 2) and t (2, 1), the result is 1.
        int isCompare = -1;
        if (t != null) {
            if (t.getClass() == Tuple.class) {
                Tuple tt = (Tuple) t;
                if (tt.x == this.x && tt.y == this.y) {
                    isCompare = 0;
                } else if (tt.x <= this.x && tt.y <= this.y) { // links unter
                    // diesem Punkt
                    isCompare = -1;
                } else if (tt.x >= this.x && tt.y >= this.y) { // rechts über
                    // diesem Punkt
                    isCompare = 1;
                } else {
                    isCompare = ((tt.x + tt.y) < (this.x + this.y)
                            || (tt.x + tt.y) == (this.x + this.y) && tt.x < this.x) ? -1 : 1; // nach
                    // Summe der Koordinaten
                }
            } else {
                // A non-Tuple is compared by its string form.
                isCompare = this.toString().compareTo(t.toString());
            }
        }
        return isCompare;
    }

}
