parcelable android.os.Bundle;
parcelable android.content.Intent;
