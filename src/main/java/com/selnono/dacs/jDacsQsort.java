/*
 * Sorts a long array ascending in place by recursive quicksort: QuickSort partitions around the
 * middle element, swapping through lSwap, then recurses on each side.
 */
package com.selnono.dacs;

final class jDacsQsort
{
	public void Sort( long[] _arrToSort )
	{
		if( _arrToSort.length <= 1 )
			return;
			
		QuickSort( _arrToSort, 0, _arrToSort.length - 1 );
	}
	
	private void QuickSort( long[] _arrToSort, int _a, int _b )
	{
		int left = _a;
		int right = _b;
		
		if( right <= left )
			return;
			
		long x = _arrToSort[ ( left + right ) / 2 ];
		
		while( left <= right )
		{
			// Scans stop at the range ends; once the indices cross, _a..right holds values no
			// greater than x and left.._b none smaller.
			while( left < _b && _arrToSort[ left ] < x )
				left++;
				
			while( right > _a && _arrToSort[ right ] > x )
				right--;
				
			if( left <= right )
			{
				lSwap( _arrToSort, left, right );
				left++;
				right--;
			}
		}
		
		if( _a < right )
			QuickSort( _arrToSort, _a, right );
			
		if( left < _b )
			QuickSort( _arrToSort, left, _b );
	}
	
	private void lSwap( long[] _arrToSort, int _x, int _y )
	{
		long temp = _arrToSort[ _x ];
		_arrToSort[ _x ] = _arrToSort[ _y ];
		_arrToSort[ _y ] = temp;
	}
}
