/*
 * Holds a frame counter, a position and a camera offset as plain ints.
 */
package rennera;

class Counters {
    
		int frame;
		
		int x;
		
		int y;
		
		int cameraX;
		
		int cameraY;
	        

}
