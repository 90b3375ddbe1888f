package unnamed;

final class SceneTimer {
}
