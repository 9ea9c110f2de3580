/* Stand-in for the BASS sound library, which the game engine links against: nothing is called in it. */
