package unnamed;

// One matrix row's line-clear effect: rows in the run and animation frame
final class RowState {
   int count;
   int timer;
}
