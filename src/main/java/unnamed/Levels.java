package unnamed;

/***********************************************************************************************************************
 *  Rush and reward tables
 **********************************************************************************************************************/
public interface Levels {

	// Power-ups by [type-1][row][level-1]: row 0 level, row 1 rank needed to unlock, row 2 strength
	int[][][] powerups = {
		{ { 1, 2, 3 }, { 3, 9, 15 }, { 25, 40, 60 } },	// clear groups, percent of groups
		{ { 1, 2, 3 }, { 1, 7, 13 }, { 4, 6, 8 } },		// drill, rows deep
		{ { 1, 2, 3 }, { 5, 11, 17 }, { 2, 3, 4 } },		// falling blocks, cells per column
		{ { 1, 2, 3 }, { 7, 12, 18 }, { 2, 3, 4 } },		// row clear, rows
		{ { 1, 2, 3 }, { 9, 14, 19 }, { 30, 50, 70 } },	// recolour, percent of gems
		{ { 1, 2, 3 }, { 11, 16, 20 }, { 30, 50, 70 } }	// laser, percent of the stack
	};

	// Award thresholds by [award][tier]
	int[][] conditions = {
		{ 500, 2000, 5000 },		// coins
		{ 15, 30, 60 },				// star reached
		{ 3, 5, 10 },				// streak
		{ 0, 0, 0 },
		{ 10000, 50000, 100000 },	// marathon score
		{ 0, 0, 0 },
		{ 0, 0, 0 },
		{ 20, 25, 30 },				// endless level
		{ 5, 10, 20 },				// rank
		{ 2, 4, 6 },				// power-ups used
		{ 4, 3, 2 },				// sprint minutes
		{ 1000, 3000, 9999 },		// one-ups
		{ 0, 0, 0 },
		{ 1, 5, 15 },				// stars cleared without power-ups
		{ 0, 0, 0 },
		{ 0, 0, 0 },
		{ 0, 0, 0 },
		{ 0, 0, 0 },
		{ 0, 0, 0 }
	};

	// Gravity level of a rush star by galaxy
	int[] galaxyLevels = { 1, 2, 3, 5 };

	// Experience for ranks 1..20; the first four are also the seconds left for stars 1..4
	int[] rankThresholds = {
		0, 30, 60, 90, 200, 350, 550, 800, 1100, 1450, 1850, 2300, 2800, 3350, 3950, 4600, 5300, 6050, 6850, 7700
	};
}
