package unnamed;

public interface Lifecycle {
   void setPhase(int phase);
}
