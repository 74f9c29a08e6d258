/*
 * Draws a translucent telemetry overlay for laptime recording and playback: an info box with min,
 * current and max values, a g-meter, a compass, a track map, throttle and load bars, a progress
 * bar and a speed gauge, each switched by a preference. The constructor registers the
 * accelerometer, magnetic and location listeners, which write their readings into DC's static
 * fields and call invalidate when values change enough. onDraw hands off to doDraw, which reads DC
 * and lays everything out from the coordinates that setDrawDim computes from the canvas size.
 * While CameraSurfaceView.bPlaying is set, live readings trigger no redraws and the overlay shows
 * data loaded through setMinMax instead. stopSensoren must be called to undo the registrations.
 */
package de.zallerio.laptime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;

public class OverlayView extends View implements LocationListener {
	/**
	 * Set in initSensoren to the view built last; the anonymous sensor listener redraws through
	 * this reference.
	 */
	protected static OverlayView overlayView = null; 
	
	/**
	 * Defaults assume a 530 x 320 canvas; setDrawDim replaces them with values from the real size
	 * before the first frame is drawn.
	 */
	int TEXTSIZE = 10;
	int INFOBOX_DX = TEXTSIZE*26;
	int INFOBOX_DY = TEXTSIZE*8+5;
	int INFOBOX_X = 530-INFOBOX_DX;
	int INFOBOX_Y = 320-INFOBOX_DY;
	int GMETER_X = 0;
	int GMETER_Y = 0;
	int COMPASS_R = 30;
	int COMPASS_X = 530-COMPASS_R*2;
	int COMPASS_Y = 0;
	int MAP_DX = 150;
	int MAP_DY = 150;
	int MAP_X = 0;
	int MAP_Y = 320-MAP_DY;
	int GAUGE = 100;
	int SPEED_H = 10;   // TextHöhe
	int SPEED_X = MAP_DX+20;
	int SPEED_Y = 320-GAUGE;
	int SPEED_X2 = SPEED_X+GAUGE;
	int SPEED_Y2 = SPEED_Y+GAUGE/2;
	int DURATION_H = 15;
	int DURATION_B = INFOBOX_X-10;
	int DURATION_X = MAP_DX+10;
	int DURATION_Y = 320-DURATION_H;
	int LOAD_X = 2;
	int LOAD_Y = 80;
	int LOAD_H = MAP_Y-LOAD_Y;
	int LOAD_B = 15;
	
	/**
	 * Stays false until setDrawDim runs; doDraw checks it so the layout is taken from the first
	 * canvas it gets.
	 */
	boolean bInit = false;
	SensorManager smgr = null;
    LocationManager lmgr = null;
	Bitmap	bmpGauge = null;
	
    /**
     * Latest raw value arrays from each sensor; both are needed for the rotation matrix, and the
     * magnetic one is also printed in the info box.
     */
    float[] mGravity;
    float[] mGeomagnetic;
    
	private SensorEventListener listener = new SensorEventListener() {
	    public void onSensorChanged(SensorEvent event) {
	        if (CameraSurfaceView.bPlaying)
	        	return;
	        
        	if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        		// The previous axes are kept so that a redraw happens only when some axis moves by
        		// more than 0.5 m/s².
        		double bx = DC.x;
        		double by = DC.y;
        		double bz = DC.z;
	            mGravity = event.values;
				DC.x = event.values[0];
				DC.y = event.values[1];
				DC.z = event.values[2];
				DC.checkMinMax();
				if (Math.abs( bx-DC.x )>0.5 || Math.abs( by-DC.y )>0.5 || Math.abs( bz-DC.z )>0.5)
					overlayView.invalidate();
			} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
	            mGeomagnetic = event.values;
			}

            // Orientation can only be derived after both sensors have reported once;
            // getRotationMatrix returns false when it cannot build a matrix, and that event is
            // then skipped.
            if (mGravity != null && mGeomagnetic != null) {
                float R[] = new float[9];
                float I[] = new float[9];
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                if (success) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);
                    double aa = DC.azimut;
                    // Azimuth is in radians, so the redraw threshold of 0.05 is about 2.9 degrees
                    // of turn.
                    DC.azimut = orientation[0]; // Azimut
                    if (Math.abs( aa-DC.azimut )>0.05)
						overlayView.invalidate();
                }
            }
	    }
	    // Accuracy changes are only logged, never acted on.
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    	DC.v("onAccuracyChanged "+sensor.getName()+"/"+sensor.getVendor()+": "+accuracy); 
	    }
	};

	
	public void setMinMax( Cursor playerData ) {
		int cnt = 0;
		if ( playerData != null ) {
			DC.resetMaxima();
			// After each read the cursor jumps ahead count/300 rows, which keeps the sample near
			// 300 rows. For 1500 rows, skip is 5, so rows 0, 6, 12 and so on are read, 250 in all.
			// With fewer than 300 rows every row is read. A null cursor leaves the maxima
			// untouched and only logs.
			int skip = playerData.getCount()/300; 
			while ( playerData.moveToNext() ){
				cnt++;
				DC.setData( playerData );
				if ( skip > 0 ) {
					playerData.move( skip );
					cnt += skip;
				}
	      	}
			// Rewinds the cursor before the first row, so playback's first moveToNext starts from
			// the first row after the scan. cnt also counts the skipped rows.
			playerData.moveToPosition(-1);
		}  
		// Logs each stored track position and then a summary of rows seen and positions kept.
		for ( int i=0; i<DC.vt.size(); i++)
			DC.v( DC.vt.get(i).toString() );
		DC.v( cnt+" Daten, "+DC.vt.size()+" Positionen" );	
	} 
 
	private void initSensoren( Context context ) {
    	overlayView = this;
		// Both sensors use the UI delay rate and share one listener, which tells them apart by
		// sensor type.
		smgr = (SensorManager)context.getSystemService( Context.SENSOR_SERVICE );
		smgr.registerListener( listener, smgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI );
		smgr.registerListener( listener, smgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI );
		
		// GPS
		lmgr = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
        // Without a location manager only the toast appears, and no location updates are
        // requested.
        if ( lmgr == null ) {
            Toast.makeText( context, R.string.noLocationManager, Toast.LENGTH_LONG).show(); 
        } else {
            Criteria criteria = new Criteria();
            criteria.setAccuracy( Criteria.ACCURACY_FINE );
            DC.provider = lmgr.getBestProvider( criteria, true );
    		// Updates at most every 250 ms and only after 10 m of movement. With every provider
    		// off there is none to ask yet.
    		if ( DC.provider != null )
    			lmgr.requestLocationUpdates( DC.provider, 250, 10.0f, this);
    		// The enable-GPS dialog appears only when the gps provider is off and the gpsOn
    		// preference has not been set.
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext() );
    		if (!lmgr.isProviderEnabled( "gps" )
    		 && !prefs.getBoolean( "gpsOn", false ) )
    			noGpsMessage();
        }
	}
	
	/**
	 * Sensoren und GPS abmelden, wenn die Activity endet
	 */
	void stopSensoren() {
		// Removes both sensor registrations; location updates are removed only if a manager was
		// obtained.
		smgr.unregisterListener( listener );
		if ( lmgr != null )
			lmgr.removeUpdates( this );
	}

	/**
	 * Clears DC's maxima before the listeners start, so extremes from an earlier session are
	 * dropped.
	 */
	public OverlayView( Context context ) {
		super( context );
		bInit = false;
		DC.resetMaxima();
		initSensoren( context );
	}
  
   
       
	// zeichnen Doublewert, 3 Nachkommastellen
	public static String dd( double val ) {		
		// The positive pattern starts with a space so columns line up with negative values: 1.5
		// becomes " 1.500", -0.25 becomes "-0.250".
		DecimalFormat df = new DecimalFormat( " 0.000;-0.000" );
		return( df.format( val ) );
	}
  
	protected void doDraw( Canvas canvas ) {
		if (!bInit)
			setDrawDim( canvas.getWidth(), canvas.getHeight() );
		
		// Preferences are read again on every frame, so switching a panel on or off shows at the
		// next redraw.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext() );
		
		Paint pBlack = new Paint();
		Paint pWhite = new Paint();
		Paint pBack  = new Paint();
		Paint pAcc   = new Paint();
		Paint pBlue = new Paint();
		Paint pGreen = new Paint();
		Paint pRed = new Paint();
		Paint pYellow = new Paint();
		// No fix is assumed when lat exceeds 90 or lng exceeds 180.
		boolean bNoGPS = DC.lat > 90 || DC.lng > 180;
		
		pBack.setARGB( 200, 255, 255, 255);    // transparent Weiss
		pBlack.setStyle(Style.STROKE);
		pBlack.setColor( Color.BLACK );
        pWhite.setStyle(Style.FILL_AND_STROKE);
        pWhite.setColor( Color.WHITE );
		pBlue.setStyle(Style.FILL_AND_STROKE );
		pBlue.setColor( Color.BLUE );
		pRed.setStyle( Style.FILL_AND_STROKE );
		pRed.setColor( Color.RED );
		pGreen.setStyle( Style.FILL_AND_STROKE );
		pGreen.setColor( Color.GREEN );
		pYellow.setStyle( Style.FILL_AND_STROKE );
		pYellow.setColor( Color.YELLOW );
        
		pBlack.setTextSize( TEXTSIZE );
		pWhite.setTextSize( TEXTSIZE );
		pBlue.setTextSize( TEXTSIZE );
		pRed.setTextSize( TEXTSIZE );

		// Acc
		double max = Math.max( Math.abs( DC.y ), Math.abs( DC.z ) );
		int radius = (int)(9.81*4);
		pAcc.setStyle( Style.FILL );
		pAcc.setColor( max < 0.25 ? Color.BLUE : max <= 9.81/2 ? Color.GREEN : max <= 9.81 ? Color.YELLOW : Color.RED );
		int ay = (int)(2 * DC.y);
		int az = (int)(2 * DC.z);
		if ( ay > radius ) ay = radius;
		if ( ay < -radius )ay = -radius;
		if ( az > radius ) az = radius;
		if ( az < -radius )az = -radius;
				
		// Rows are TEXTSIZE apart, and the min, current and max columns start 8, 13 and 18
		// TEXTSIZE from the box's left edge.
		if ( prefs.getBoolean( "showData", true ) ) {
			canvas.drawRect( INFOBOX_X, INFOBOX_Y, INFOBOX_X+INFOBOX_DX, INFOBOX_Y+INFOBOX_DY, pBack );
			canvas.drawText( "Provider "+DC.provider, INFOBOX_X+TEXTSIZE+2, INFOBOX_Y+TEXTSIZE+2, pBlack );			
		
			if ( CameraSurfaceView.bPlaying )
				canvas.drawText( "Play", INFOBOX_X+TEXTSIZE*10, INFOBOX_Y+TEXTSIZE+2, pBlue );
			else if ( CameraSurfaceView.bRecording )
				canvas.drawText( "REC", INFOBOX_X+TEXTSIZE*10, INFOBOX_Y+TEXTSIZE+2, pRed );
			else
				canvas.drawText( "Preview", INFOBOX_X+TEXTSIZE*10, INFOBOX_Y+TEXTSIZE+2, pBlue );
			
			// The warning appears only when an ODB2 connection object exists and reports that it
			// is offline.
			if ( DC.btODB2 != null && !DC.btODB2.isOnline() )
				canvas.drawText( "Kein ODB2", INFOBOX_X+TEXTSIZE*16, INFOBOX_Y+TEXTSIZE+2, pRed );			
			
			canvas.drawText( "Beschl. X ", INFOBOX_X+TEXTSIZE, INFOBOX_Y+TEXTSIZE*2+2, pBlack );
			canvas.drawText( dd( DC.minX ), INFOBOX_X+TEXTSIZE*8, INFOBOX_Y+TEXTSIZE*2+2, pBlack );
			canvas.drawText( dd( DC.x ), INFOBOX_X+TEXTSIZE*13, INFOBOX_Y+TEXTSIZE*2+2, pBlack );
			canvas.drawText( dd( DC.maxX ), INFOBOX_X+TEXTSIZE*18, INFOBOX_Y+TEXTSIZE*2+2, pBlack );

			canvas.drawText( "Beschl. Y ", INFOBOX_X+TEXTSIZE, INFOBOX_Y+TEXTSIZE*3+2, pBlack );
			canvas.drawText( dd( DC.minY ), INFOBOX_X+TEXTSIZE*8, INFOBOX_Y+TEXTSIZE*3+2, pBlack );
			canvas.drawText( dd( DC.y ), INFOBOX_X+TEXTSIZE*13, INFOBOX_Y+TEXTSIZE*3+2, pBlack );
			canvas.drawText( dd( DC.maxY ), INFOBOX_X+TEXTSIZE*18, INFOBOX_Y+TEXTSIZE*3+2, pBlack );

			canvas.drawText( "Beschl. Z ", INFOBOX_X+TEXTSIZE, INFOBOX_Y+TEXTSIZE*4+2, pBlack );
			canvas.drawText( dd( DC.minZ ), INFOBOX_X+TEXTSIZE*8, INFOBOX_Y+TEXTSIZE*4+2, pBlack );
			canvas.drawText( dd( DC.z ), INFOBOX_X+TEXTSIZE*13, INFOBOX_Y+TEXTSIZE*4+2, pBlack );
			canvas.drawText( dd( DC.maxZ ), INFOBOX_X+TEXTSIZE*18, INFOBOX_Y+TEXTSIZE*4+2, pBlack );
			// GPS Positionsdaten
			canvas.drawText( "Latitude ", INFOBOX_X+TEXTSIZE*1, INFOBOX_Y+TEXTSIZE*5+2, pBlack );
			canvas.drawText( dd( DC.minLat ), INFOBOX_X+TEXTSIZE*8, INFOBOX_Y+TEXTSIZE*5+2, pBlack );
			canvas.drawText( dd( DC.lat ), INFOBOX_X+TEXTSIZE*13, INFOBOX_Y+TEXTSIZE*5+2, pBlack );
			canvas.drawText( dd( DC.maxLat ), INFOBOX_X+TEXTSIZE*18, INFOBOX_Y+TEXTSIZE*5+2, pBlack );
			canvas.drawText( "Longitude ", INFOBOX_X+TEXTSIZE, INFOBOX_Y+TEXTSIZE*6+2, pBlack );
			canvas.drawText( dd( DC.minLng ), INFOBOX_X+TEXTSIZE*8, INFOBOX_Y+TEXTSIZE*6+2, pBlack );
			canvas.drawText( dd( DC.lng ), INFOBOX_X+TEXTSIZE*13, INFOBOX_Y+TEXTSIZE*6+2, pBlack );
			canvas.drawText( dd( DC.maxLng ), INFOBOX_X+TEXTSIZE*18, INFOBOX_Y+TEXTSIZE*6+2, pBlack );
			// Magnetsensor
			canvas.drawText( "Magentfeld ", INFOBOX_X+TEXTSIZE, INFOBOX_Y+TEXTSIZE*7+2, pBlack );
			// The magnetic row stays empty until the first magnetic event has arrived.
			if (mGeomagnetic != null) {
				canvas.drawText( dd( mGeomagnetic[0] ), INFOBOX_X+TEXTSIZE*8, INFOBOX_Y+TEXTSIZE*7+2, pBlack );
				canvas.drawText( dd( mGeomagnetic[1] ), INFOBOX_X+TEXTSIZE*13, INFOBOX_Y+TEXTSIZE*7+2, pBlack );
				canvas.drawText( dd( mGeomagnetic[2] ), INFOBOX_X+TEXTSIZE*18, INFOBOX_Y+TEXTSIZE*7+2, pBlack );
			}
			// ODB2
			canvas.drawText( DC.odb_speed+" km/h", INFOBOX_X+TEXTSIZE, INFOBOX_Y+TEXTSIZE*8+2, pBlack );
			canvas.drawText( DC.odb_coolant+"°C", INFOBOX_X+TEXTSIZE*8, INFOBOX_Y+TEXTSIZE*8+2, pBlack );
			canvas.drawText( DC.odb_load+"%", INFOBOX_X+TEXTSIZE*13, INFOBOX_Y+TEXTSIZE*8+2, pBlack );
			canvas.drawText( DC.odb_rpm+" 1/min", INFOBOX_X+TEXTSIZE*18, INFOBOX_Y+TEXTSIZE*8+2, pBlack );
		} 
				
	    
		// Beschleunigungskreis
		if ( prefs.getBoolean( "showGMeter", true ) ) {
			// The disk gets a half-radius ring and a crosshair. The dot goes right for positive y
			// and up for positive z, which is why az is subtracted in screen coordinates.
			canvas.drawCircle( GMETER_X+radius, GMETER_Y+radius, radius, pBack );
			canvas.drawCircle( GMETER_X+radius, GMETER_Y+radius, radius/2, pBlack );
			canvas.drawCircle( GMETER_X+radius, GMETER_Y+radius, radius, pBlack );
			canvas.drawLine( GMETER_X, GMETER_Y+radius, GMETER_X+2*radius, GMETER_Y+radius, pBlack );
			canvas.drawLine( GMETER_X+radius, GMETER_Y, GMETER_X+radius, GMETER_Y+2*radius, pBlack );	
			canvas.drawCircle( GMETER_X+radius+ay, GMETER_Y+radius-az, 5, pAcc );
		} 
	    
		// Kompass
		if ( prefs.getBoolean( "showCompass", true ) ) {   
			float centerx = COMPASS_X+COMPASS_R;  
			float centery = COMPASS_Y+COMPASS_R;
			canvas.drawCircle( centerx, centery, COMPASS_R, pBack );
		 	
			canvas.save();    
			// Radians become degrees through 360/2/π, and the sign is negated so the cross turns
			// against the heading; an azimuth of 1.57 gives about -90°. The save and restore pair
			// keeps the rotation away from later drawing.
			canvas.rotate( (float)-DC.azimut*360/2/3.14159f, centerx, centery );
			canvas.drawLine( centerx, centery-COMPASS_R+12, centerx, COMPASS_R+centery-15, pBlack );
			canvas.drawLine( centerx-COMPASS_R+15, centery, COMPASS_R+centerx-15, centery, pBlack );        	
			canvas.drawText( "N", centerx-3, COMPASS_R+centery, pRed );
			canvas.drawText( "S", centerx-3, centery-COMPASS_R+10, pBlue );
	    	canvas.restore();
		}   
		
		if ( prefs.getBoolean( "showMap", true ) ) {
			// Karte malen
			canvas.drawRect( MAP_X, MAP_Y, MAP_X+MAP_DX, MAP_Y+MAP_DY, pBack );
    	
			// A crossed-out box means no fix; during playback the stored track is drawn even
			// without a live fix.
			if ( bNoGPS && !CameraSurfaceView.bPlaying ) {
				canvas.drawLine( MAP_X, MAP_Y, MAP_X+MAP_DX, MAP_Y+MAP_DY, pBlack );
				canvas.drawLine( MAP_X, MAP_Y+MAP_DY, MAP_X+MAP_DX, MAP_Y, pBlack );
			} else {
				// Scales the DC min to max latitude and longitude spans onto the box, leaving a 3
				// px margin on each side; latitude goes to x and longitude to y. A span of 0.01
				// over 144 px gives 14400 px per degree.
				double fx = ((MAP_DX-6)/(DC.maxLat-DC.minLat));
				double fy = ((MAP_DY-6)/(DC.maxLng-DC.minLng));
				int ax,ay1;
		    	for ( int i=0 ; i < DC.vt.size() ; i++ ) {
		    		ax = (int)((DC.vt.get(i).getX()-DC.minLat) * fx) + 3;
		    		ay1 = (int)((DC.vt.get(i).getY()-DC.minLng) * fy) + 3;
		    		canvas.drawCircle( MAP_X+ax, MAP_Y+ay1, 2, pWhite );
		    	}
		    	// The blue dot for the current position is drawn only when a fix exists.
		    	if ( !bNoGPS ){			    	
		    		ax = (int)((DC.lat-DC.minLat) * fx) + 3;
		    		ay1 = (int)((DC.lng-DC.minLng) *  fy) + 3;
		    		canvas.drawCircle( MAP_X+ax, MAP_Y+ay1, 5, pBlue );
		    	}
			}
		}  
    	
		// Lastbalken Gas und Last
		if ( prefs.getBoolean( "showThrottle", true ) ) {
			// Rechteck
			int lmx = LOAD_Y+LOAD_H-2;
			int throttle = lmx-(int)((long)LOAD_H*DC.odb_throttle/100);
			int load = lmx-(int)((long)LOAD_H*DC.odb_load/100);
			pWhite.setStyle(Style.STROKE);
			// The two outlines, one and two columns wide, frame the green throttle column on the
			// left and the blue load column on the right; pWhite goes back to fill afterwards.
			canvas.drawRect( LOAD_X, LOAD_Y, LOAD_X+LOAD_B, LOAD_Y+LOAD_H, pWhite );
			canvas.drawRect( LOAD_X, LOAD_Y, LOAD_X+LOAD_B*2, LOAD_Y+LOAD_H, pWhite );
			pWhite.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRect( LOAD_X+1, lmx+1, LOAD_X+LOAD_B-1, throttle, pGreen );
			canvas.drawRect( LOAD_X+LOAD_B+1, lmx+1, LOAD_X+LOAD_B*2-1, load, pBlue );
		}   
		
		// Balken Restzeit/Zeitdauer
		if ( prefs.getBoolean( "showRestzeit", true ) ) {
			// During playback the fill shows playerPos as a share of playDuration. During
			// recording it shows elapsed time against 30 minutes: 15 minutes over a DURATION_B of
			// 214 fills 106 px. It turns red once recording passes 30 minutes.
			if ( CameraSurfaceView.bPlaying || CameraSurfaceView.bRecording ) {
				// Rechteck
				long pos = DURATION_X+1;
				Paint p = pGreen;
				if ( CameraSurfaceView.bPlaying ) { // Play
					pos += (DURATION_B-2)*DC.playerPos/DC.playDuration;
				} else {  // Record
					double fSize = Calendar.getInstance().getTimeInMillis() - CameraSurfaceView.recStart;
					pos += (long)((DURATION_B-2)*fSize/(30*60*1000));
					if ( fSize > 30*60*1000 ) // Record > 30 Min -> Rot
						p = pRed;
				}
				pWhite.setStyle(Style.STROKE);
				canvas.drawRect( DURATION_X, DURATION_Y, DURATION_X+DURATION_B, DURATION_Y+DURATION_H, pWhite );
				pWhite.setStyle(Style.FILL_AND_STROKE);
				canvas.drawRect( DURATION_X+1, DURATION_Y+1, pos, DURATION_Y+DURATION_H-1, p );
			}
		}   

		// The showKmH value selects the gauge style: "1" bitmap dial with needle, "2" text strip
		// only. A value that fails to parse leaves 0, and no gauge is drawn.
		int gauge = 0;
		try {
			String sGauge = prefs.getString( "showKmH", "1" );
			gauge = Integer.parseInt( sGauge );
		} catch (Exception x) {
			;
		}
    	
		if ( gauge == 1 ) {
			// The dial bitmap is decoded on first use and cached in the field for later frames.
			if ( bmpGauge == null ) {
		   		Resources res = getResources();
		   		bmpGauge = BitmapFactory.decodeResource( res, R.drawable.gauge );
			} 
			if ( bmpGauge != null ) {
				canvas.drawBitmap( bmpGauge, new Rect( 0, 0, bmpGauge.getHeight(), bmpGauge.getWidth() ), new Rect( SPEED_X, SPEED_Y, SPEED_X+GAUGE, SPEED_Y+GAUGE ), null );
			}
			// GPS speed in m/s is converted to km/h (10 m/s gives 36), and ODB2 speed replaces it
			// whenever it is not negative.
			int kmh = (int)(DC.spd*3.6);
			if ( DC.odb_speed >= 0 ) kmh = DC.odb_speed;
			// Text km/h
			pYellow.setTextSize( SPEED_H );
			// Text is measured so it ends at the gauge's right edge, right-aligned.
			float afWidths = pYellow.measureText( kmh+" " );
			canvas.drawText( kmh+" ", SPEED_X2-afWidths, SPEED_Y2, pYellow);
			// Text 1/min
			String rpm;
			if ( DC.odb_rpm >= 0 ) rpm = DC.odb_rpm+" "; else rpm = "- ";
			afWidths = pYellow.measureText( rpm );
			canvas.drawText( rpm, SPEED_X2-afWidths, SPEED_Y+GAUGE-SPEED_H*1/2, pYellow);
			// The net canvas rotation is rpm*9/400+40 degrees, in integer maths: 4000 rpm gives
			// 130°. A negative rpm such as -1 gives 40°, because -9/400 truncates to 0. The needle
			// points down from the centre, 2/5 of the gauge long.
			int winkel = -(DC.odb_rpm * 9/400+40);
			int zLen = GAUGE*2/5;
			float centerx = SPEED_X+GAUGE/2;
			float centery = SPEED_Y+GAUGE/2;
	    	canvas.save();
	    	pYellow.setStrokeWidth( 4 );
			canvas.rotate( -winkel, centerx, centery );
			canvas.drawLine( centerx, centery, centerx, centery+zLen, pYellow );
	    	canvas.restore();
		} else if ( gauge == 2 ) {
			// Text-only style: a translucent strip along the gauge's bottom edge, with the speed
			// right-aligned in blue.
			int kmh = (int)(DC.spd*3.6);
			if ( DC.odb_speed >= 0 ) kmh = DC.odb_speed;
			canvas.drawRect( SPEED_X, SPEED_Y+GAUGE-SPEED_H-4, SPEED_X+GAUGE, SPEED_Y+GAUGE, pBack );
			pBlue.setTextSize( SPEED_H );
			float afWidths = pBlue.measureText( kmh+" " );
			canvas.drawText( kmh+" ", SPEED_X+GAUGE-afWidths, SPEED_Y+GAUGE-4, pBlue);			
		}			
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		// Any exception while drawing is logged and dropped, so a bad value skips the rest of that
		// frame instead of ending the app.
		try {
			doDraw( canvas );
		} catch (Exception x) {
			DC.e(x.getClass()+" "+x.getMessage() );
		}
		super.onDraw( canvas );
	}

    /**
     * Rebuilds the layout from the new surface width and height.
     */
    public void surfaceChanged( SurfaceHolder holder, int format, int w, int h) {
		setDrawDim( w, h );
    }

	/**
	 * Text size is 1/50 of the width; the info box sits bottom-right, the compass top-right, the
	 * 150 px map bottom-left, and the h/3.2 gauge just right of the map. For 800 x 480: TEXTSIZE
	 * 16, info box 416 x 133 at (384, 347), GAUGE 150 at y 330, DURATION_B 214, LOAD_H 246.
	 */
	public void setDrawDim(int w, int h) {
		TEXTSIZE = w/50;
		INFOBOX_DX = TEXTSIZE*26;
		INFOBOX_DY = TEXTSIZE*8+5;
		INFOBOX_X = w-INFOBOX_DX;
		INFOBOX_Y = h-INFOBOX_DY;
		GMETER_X = 0;
		GMETER_Y = 0;
		COMPASS_R = 30;
		COMPASS_X = w-COMPASS_R*2;
		COMPASS_Y = 0;
		MAP_DX = 150;
		MAP_DY = 150;
		MAP_X = 0;
		MAP_Y = h-MAP_DY;
		GAUGE = (int)(h/3.2);
		SPEED_H = GAUGE/5;    // TextHöhe
		SPEED_X = MAP_DX+20;
		SPEED_Y = h-GAUGE;
		SPEED_X2 = SPEED_X+GAUGE;
		SPEED_Y2 = SPEED_Y+GAUGE*3/5;
		DURATION_H = 15;   // Fuss Balken
		DURATION_B = INFOBOX_X-20-MAP_DX;
		DURATION_X = MAP_DX+10;
		DURATION_Y = -2;
		LOAD_Y = 80;
		LOAD_H = MAP_Y-LOAD_Y-4;
		LOAD_B = 15;
		LOAD_X = 2;
		bInit = true;	
	}

    // LocationListener
	public void onLocationChanged( Location location ) {
		DC.lat = location.getLatitude();
		DC.lng = location.getLongitude();
		DC.alt = location.getAltitude();
		DC.acc = location.getAccuracy();
		DC.bea = location.getBearing();
		DC.spd = location.getSpeed();
		// The provider is taken from the fix, so the info box names the source of the last
		// position.
		DC.provider = location.getProvider();
		DC.checkMinMax();
		if ( !CameraSurfaceView.bPlaying )
			invalidate();
	}
 
	/**
	 * Status changes are ignored.
	 */
	public void onStatusChanged( String provider, int status, Bundle extras ) {
	}
 
    public void onProviderEnabled( String provider ) {
    	DC.d( "onProviderEnabled, Provider "+DC.provider );
    	Criteria criteria = new Criteria();
        criteria.setAccuracy( Criteria.ACCURACY_FINE );
        // The updates move with DC.provider to the best provider now on.
        DC.provider = lmgr.getBestProvider( criteria, true );
        // Removing first leaves only one registration, on the newly chosen provider.
        lmgr.removeUpdates( this );
        lmgr.requestLocationUpdates( DC.provider, 250, 10.0f, this );
    }

    /**
     * Only DC.provider is recomputed here; the existing update registration stays as it was.
     */
    public void onProviderDisabled( String provider ) {
    	DC.d( "onProviderDisabled, Provider "+DC.provider );
    	Criteria criteria = new Criteria();
        criteria.setAccuracy( Criteria.ACCURACY_FINE );
        DC.provider = lmgr.getBestProvider( criteria, true );
    }
 
	/**
	 * The dialog cannot be cancelled by tapping outside it. Yes starts listening on gps and opens
	 * the system location settings; No just closes it.
	 */
	private void noGpsMessage() {
		final AlertDialog.Builder builder = new AlertDialog.Builder( this.getContext() );
		builder.setMessage( R.string.aksEnableGPS )
		       .setCancelable( false )
		       .setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
		           public void onClick( final DialogInterface dialog, final int id ) {
		                // Listens on gps, so switching it on is heard and its fixes arrive.
		                lmgr.requestLocationUpdates( "gps", 250, 10.0f, OverlayView.this );
		                getContext().startActivity( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
		           }
		       	} )
		       .setNegativeButton( android.R.string.no,  new DialogInterface.OnClickListener() {
				   public void onClick( final DialogInterface dialog, final int id ) {
						dialog.cancel();
					}
		       	} );
		final AlertDialog alert = builder.create();
		alert.show();
	}
}
