/*
 * Produces a stream of pseudo-random ints from a seed of up to 256 words. The constructor copies
 * the seed into randResults, and initState folds it into the 256-word randMem state through eight
 * mixing accumulators, then calls generate once. nextValue hands out that batch of 256 results and
 * calls generate again when the batch is used up. generate advances the shared state in randMem,
 * randA, randB and counter, so a given seed always yields the same sequence.
 */
package com.alrevia.xyren.client.util;

public class IsaacRandom {
	/**
	 * Index of the next result to return, counting down; initState leaves it at 256, so the first
	 * call returns index 255.
	 */
	private int count;
	
    /**
     * Holds the seed until initState has read it, then each batch of 256 outputs written by
     * generate.
     */
    private final int[] randResults;
    private final int[] randMem = new int[256];
    private int randA;
    private int randB;
    private int counter;
	
	public IsaacRandom( int[] seed ) {
        randResults = new int[256];
        // A seed longer than 256 ints makes arraycopy throw ArrayIndexOutOfBoundsException; a
        // shorter seed leaves the remaining slots zero.
        System.arraycopy( seed, 0, randResults, 0, seed.length );
        initState();
    }

	public int nextValue() {
        // The post-decrement tests the old value, so at 0 it regenerates and restarts at 255; each
        // batch is read from index 255 down to 0, and the 257th call after seeding runs the second
        // generate.
        if(count-- == 0) {
            generate();
            count = 255;
        }
        return randResults[count];
    }
	
	private void generate() {
        // counter rises by one per batch, so randB gets a different increment on every call.
        randB += ++counter;
        for(int i = 0; i < 256; i++) {
            int k = randMem[i];
            // The shift applied to randA cycles every four words: left 13, right 6, left 2, right
            // 16.
            if((i & 3) == 0) {
                randA ^= randA << 13;
            } else if((i & 3) == 1) {
                randA ^= randA >>> 6;
            } else if((i & 3) == 2) {
                randA ^= randA << 2;
            } else if((i & 3) == 3) {
                randA ^= randA >>> 16;
            }
            // Addition binds before the mask, so this reads (i + 128) & 0xff, the word half the
            // array away; for example, i = 200 reads index 72.
            randA += randMem[i + 128 & 0xff];
            int l;
            // (k & 1020) >> 2 takes bits 2 to 9 of k as an index in 0..255.
            randMem[i] = l = randMem[(k & 1020) >> 2] + randA + randB;
            // (l >> 8 & 0x3fc) >> 2 takes bits 10 to 17 of l as the index; the sum becomes both
            // this output word and the next randB.
            randResults[i] = randB = randMem[(l >> 8 & 0x3fc) >> 2] + k;
        }
    }
	
	private void initState() {
        int aa = 504502448;
        int bb = 504502448;
        int cc = 504502448;
        int dd = 504502448;
        int ee = 504502448;
        int ff = 504502448;
        int gg = 504502448;
        int hh = 504502448;
        // scramble the initial state
        for(int i = 0; i < 4; i++) {
            aa ^= bb << 11;
            dd += aa;
            bb += cc;
            bb ^= cc >>> 2;
            ee += bb;
            cc += dd;
            cc ^= dd << 8;
            ff += cc;
            dd += ee;
            dd ^= ee >>> 16;
            gg += dd;
            ee += ff;
            ee ^= ff << 10;
            hh += ee;
            ff += gg;
            ff ^= gg >>> 4;
            aa += ff;
            gg += hh;
            gg ^= hh << 8;
            bb += gg;
            hh += aa;
            hh ^= aa >>> 9;
            cc += hh;
            aa += bb;
        }
        // first pass: mix the seed into the memory
        for(int i = 0; i < 256; i += 8) {
            // Seed words are taken eight at a time, so 32 groups cover all 256; the accumulators
            // carry over between groups, so each stored word depends on every seed word before it.
            aa += randResults[i];
            bb += randResults[i + 1];
            cc += randResults[i + 2];
            dd += randResults[i + 3];
            ee += randResults[i + 4];
            ff += randResults[i + 5];
            gg += randResults[i + 6];
            hh += randResults[i + 7];
            aa ^= bb << 11;
            dd += aa;
            bb += cc;
            bb ^= cc >>> 2;
            ee += bb;
            cc += dd;
            cc ^= dd << 8;
            ff += cc;
            dd += ee;
            dd ^= ee >>> 16;
            gg += dd;
            ee += ff;
            ee ^= ff << 10;
            hh += ee;
            ff += gg;
            ff ^= gg >>> 4;
            aa += ff;
            gg += hh;
            gg ^= hh << 8;
            bb += gg;
            hh += aa;
            hh ^= aa >>> 9;
            cc += hh;
            aa += bb;
            randMem[i] = aa;
            randMem[i + 1] = bb;
            randMem[i + 2] = cc;
            randMem[i + 3] = dd;
            randMem[i + 4] = ee;
            randMem[i + 5] = ff;
            randMem[i + 6] = gg;
            randMem[i + 7] = hh;
        }
        // second pass over the memory itself
        for(int j = 0; j < 256; j += 8) {
            // Repeats the mixing with the first pass's randMem values as input, spreading each
            // seed word's influence over the whole array.
            aa += randMem[j];
            bb += randMem[j + 1];
            cc += randMem[j + 2];
            dd += randMem[j + 3];
            ee += randMem[j + 4];
            ff += randMem[j + 5];
            gg += randMem[j + 6];
            hh += randMem[j + 7];
            aa ^= bb << 11;
            dd += aa;
            bb += cc;
            bb ^= cc >>> 2;
            ee += bb;
            cc += dd;
            cc ^= dd << 8;
            ff += cc;
            dd += ee;
            dd ^= ee >>> 16;
            gg += dd;
            ee += ff;
            ee ^= ff << 10;
            hh += ee;
            ff += gg;
            ff ^= gg >>> 4;
            aa += ff;
            gg += hh;
            gg ^= hh << 8;
            bb += gg;
            hh += aa;
            hh ^= aa >>> 9;
            cc += hh;
            aa += bb;
            randMem[j] = aa;
            randMem[j + 1] = bb;
            randMem[j + 2] = cc;
            randMem[j + 3] = dd;
            randMem[j + 4] = ee;
            randMem[j + 5] = ff;
            randMem[j + 6] = gg;
            randMem[j + 7] = hh;
        }
        // Fills randResults with the first batch, overwriting the seed; setting count to 256 makes
        // nextValue start at index 255 without generating again.
        generate();
        count = 256;
    }
}
