/*
 * Starts the AppTest Spring context, publishes the folder named by the first argument with a null
 * request, then finds every table whose name starts with kno_ and prints one line per product
 * version with its row count. The try-with-resources block closes the context when main ends,
 * including when the publish throws.
 */
import com.drarenor.aiready.publish.AppTest;
import com.drarenor.aiready.publish.service.PublishService;

import java.io.File;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Publishes the package folder given as the first argument through AppTest's context, then prints
 * the rows per table and version.
 */
public class PublishExample {
    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(AppTest.class)) {
            context.getBean(PublishService.class).publish(new File(args[0]), null);
            JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
            // The backslash escapes the underscore so LIKE matches a literal underscore rather
            // than any single character.
            for (String table : jdbcTemplate.queryForList("select table_name from information_schema.tables"
                    + " where table_name like 'kno\\_%' order by table_name", String.class)) {
                jdbcTemplate.queryForList("select product_version, count(*) as n from " + table
                        + " group by product_version order by product_version").forEach(row ->
                        System.out.printf("%-32s %-8s %s%n", table, row.get("product_version"), row.get("n")));
            }
        }
    }
}
