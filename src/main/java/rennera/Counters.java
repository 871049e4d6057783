package rennera;

/**
 * Package-private counters with no constructor logic, so every field starts at 0.
 */
class Counters {
    
		int laps;
		
		int bestLap;
		
		int penalties;
		
		int pitCount;
		
		int gridSlot;
	        

}
