package priravan.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.bundling.War;

/**
 * A Gradle plugin that turns the war task output into an executable Priravan war.
 */
public class PriravanPlugin implements Plugin<Project> {
    /**
     * getByName throws if no "war" task exists, so the war plugin must be applied before this one.
     */
    @Override
    public void apply(final Project project) {
        project.getExtensions().create("priravan", PriravanPluginExtension.class);

		Task warTask = project.getTasks().getByName("war");

		warTask.doLast(task -> new PriravanPluginAction().execute((War) task));
    }
}
